package com.selnolia.api.apps.pricingMgr;

/**
 * A pricing source or comparator was asked for a method it does not support.
 */
public class PricingEngineUnsupportedMethodException extends PricingEngineException {

  public PricingEngineUnsupportedMethodException(String method) {
    super("Unsupported pricing method: " + method);
  }

  public PricingEngineUnsupportedMethodException(String className, String method) {
    super("Unsupported pricing method: " + className + "." + method);
  }
}
