package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.exception.ICCException;

/**
 * The generated rule source of a price list did not compile.
 */
public class RuleCompilationException extends ICCException {

  public RuleCompilationException(String message) {
    super(message);
  }
}
