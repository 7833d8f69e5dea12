package com.selnolia.api.apps.pricingMgr.cartpricer;

/**
 * Checks the assumptions the cart pricer makes about its rule data.
 */
public class Assert {

  private Assert() {
  }

  /**
   * @throws IllegalStateException with the message when the condition does not hold
   */
  public static void assertion(boolean condition, String message) {
    if (!condition) {
      throw new IllegalStateException(message);
    }
  }
}
