/*
 * Two passes over the header's payments share one running remainder: the first charges gift cards
 * in iterator order, and the second gives what the gift cards left to the first other payment.
 * Gift card balances are read only when checkBalances is set.
 */
package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.appservices.payment.giftCard.IGiftCardBalanceResponse;
import com.selnolia.api.appservices.payment.giftCard.IGiftCardPaymentHelper;
import com.selnolia.api.apps.orderMgmt.oil.IPaymentCalculation;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OILPaymentBean;

import java.math.BigDecimal;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Splits a header's total across its payments: gift cards (payment type 30) first, then the first
 * other payment takes what is left; further other payments get 0.
 */
public class PaymentCalculation implements IPaymentCalculation {

  private static final Logger log = LogManager.getLogger(PaymentCalculation.class);

  /** Payment type of a gift card. */
  public static final int GIFT_CARD = 30;

  @Override
  public void doPaymentProcessing(OILHeaderBean header, Long currencyCode, BigDecimal orderTotal,
      boolean checkBalances) throws ICCException {
    // A null total counts as zero, so every payment is set to 0.
    BigDecimal remaining = orderTotal == null ? BigDecimal.ZERO : orderTotal;
    IGiftCardPaymentHelper giftCards = null;
    for (ListIterator it = header.getOILPaymentIterator(); it.hasNext();) {
      OILPaymentBean p = (OILPaymentBean) it.next();
      if (p.getPaymentType() == null || p.getPaymentType().intValue() != GIFT_CARD) {
        continue;
      }
      // A card with no user charge amount asks for all that is still left.
      BigDecimal amount = p.getUserChargeAmount() != null ? p.getUserChargeAmount() : remaining;
      if (checkBalances) {
        if (giftCards == null) {
          // The helper is looked up once, on the first gift card.
          giftCards = (IGiftCardPaymentHelper) OMWrapper.getObject(IGiftCardPaymentHelper.class);
        }
        IGiftCardBalanceResponse balance =
            giftCards.getGiftCardBalance(p.getOrderPaymentNumber(), header.getSupplierKey(), currencyCode);
        // A missing, amountless or negative balance counts as zero, so that card is charged
        // nothing.
        BigDecimal left = balance == null || balance.getAmount() == null || balance.getAmount().signum() < 0
            ? BigDecimal.ZERO : balance.getAmount();
        amount = amount.min(left);
      }
      // Each card pays between 0 and the remainder: with a total of 100, a first card asking 60
      // with a balance of 40 pays 40, leaving 60 for the next card.
      amount = amount.max(BigDecimal.ZERO).min(remaining);
      p.setPaymentAmount(amount);
      remaining = remaining.subtract(amount);
    }
    boolean first = true;
    for (ListIterator it = header.getOILPaymentIterator(); it.hasNext();) {
      OILPaymentBean p = (OILPaymentBean) it.next();
      if (p.getPaymentType() != null && p.getPaymentType().intValue() == GIFT_CARD) {
        continue;
      }
      p.setPaymentAmount(first ? remaining : BigDecimal.ZERO);
      first = false;
    }
    // No other payment was found, so any remainder stays unpaid and is only logged.
    if (first && remaining.signum() > 0) {
      log.debug("Header " + header.getOILHeaderKey() + ": " + remaining + " not covered by a payment");
    }
  }
}
