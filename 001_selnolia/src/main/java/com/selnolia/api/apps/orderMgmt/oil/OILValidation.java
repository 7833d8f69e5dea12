package com.selnolia.api.apps.orderMgmt.oil;

/**
 * The outcome of validating (part of) an order inquiry list: whether it is valid, and the text of
 * what was found wrong ("" when nothing).
 */
public class OILValidation {

  public boolean result;
  public String errorString;

  public OILValidation(boolean result, String errorString) {
    this.result = result;
    this.errorString = errorString;
  }
}
