package com.selnolia.api.apps.profileMgr.paymentAccounts;

import java.math.BigDecimal;

/**
 * Converts the points of points-based accounts to money.
 */
public interface IPointsHelper {

  /**
   * The amount in the currency the points are worth.
   */
  public BigDecimal convertPointsToCurrency(BigDecimal points, Long currencyKey) throws PaymentAccountException;
}
