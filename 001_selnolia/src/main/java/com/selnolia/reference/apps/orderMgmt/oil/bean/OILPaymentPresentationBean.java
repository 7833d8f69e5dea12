package com.selnolia.reference.apps.orderMgmt.oil.bean;

import com.selnolia.bean.simple.IDataOILPayment;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * What a page shows of one payment of an order inquiry list header (credit card, gift card,
 * purchase order ...), with its position among the header's payments so forms can name it.
 */
public class OILPaymentPresentationBean {

  private final IDataOILPayment payment;
  private final int index;

  /**
   * @param payment the payment
   * @param index its position among all payments of the header
   */
  public OILPaymentPresentationBean(IDataOILPayment payment, int index) {
    this.payment = payment;
    this.index = index;
  }

  public IDataOILPayment getOILPayment() {
    return payment;
  }

  public int getIndex() {
    return index;
  }

  public Long getPaymentType() {
    return payment.getPaymentType();
  }

  public String getPaymentTypeString() {
    return payment.getPaymentTypeString() == null ? "" : payment.getPaymentTypeString();
  }

  public BigDecimal getPaymentAmount() {
    return payment.getPaymentAmount();
  }

  public BigDecimal getUserChargeAmount() {
    return payment.getUserChargeAmount();
  }

  public String getCreditCardTypeString() {
    return payment.getCreditCardTypeString() == null ? "" : payment.getCreditCardTypeString();
  }

  public Timestamp getPaymentExpirationDate() {
    return payment.getPaymentExpirationDate();
  }

  /** The payment (card) number with all but its last four characters replaced by '*'. */
  public String getMaskedPaymentNumber() {
    String n = payment.getOrderPaymentNumber();
    if (n == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < n.length(); i++) {
      sb.append(i < n.length() - 4 ? '*' : n.charAt(i));
    }
    return sb.toString();
  }

  /** First, middle and last name of the card holder, blanks skipped. */
  public String getCardHolderName() {
    StringBuffer sb = new StringBuffer();
    String[] parts = {payment.getCreditCardHolderFirstName(), payment.getCreditCardHolderMiddleName(),
        payment.getCreditCardHolderLastName()};
    for (int i = 0; i < parts.length; i++) {
      if (parts[i] != null && parts[i].trim().length() > 0) {
        if (sb.length() > 0) {
          sb.append(' ');
        }
        sb.append(parts[i].trim());
      }
    }
    return sb.toString();
  }
}
