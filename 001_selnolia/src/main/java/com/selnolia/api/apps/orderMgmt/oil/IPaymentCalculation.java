package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.OILHeaderBean;

import java.math.BigDecimal;

/**
 * Splits the total of an order inquiry list header across the header's payments.
 */
public interface IPaymentCalculation {

  /**
   * Sets the amount of each payment of the header: gift cards first, each with the amount the
   * user chose (else what is left), the rest on the first other payment.
   *
   * @param checkBalances true to limit each gift card to the balance its gateway reports
   */
  void doPaymentProcessing(OILHeaderBean header, Long currencyCode, BigDecimal orderTotal,
      boolean checkBalances) throws ICCException;
}
