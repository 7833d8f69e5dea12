package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.exception.ICCException;

/**
 * A price list rule could not be translated into Java source.
 */
public class RuleTranslationException extends ICCException {

  public RuleTranslationException(String message) {
    super(message);
  }
}
