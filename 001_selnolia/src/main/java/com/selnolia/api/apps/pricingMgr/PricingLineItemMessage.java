package com.selnolia.api.apps.pricingMgr;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An alternative price of a line item that could not be priced in the requested currency and
 * vertical market: the price found in another one, with a message describing it. The priority
 * tells how close the alternative is (see PricingLineItem.getStatusCode).
 */
public class PricingLineItemMessage implements Serializable {

  private int priority;
  private String currency;
  private String verticalMarket;
  private BigDecimal listPrice;
  private BigDecimal discount;
  private String pricingMessage;

  public PricingLineItemMessage(int priority, String currency, String verticalMarket, BigDecimal listPrice,
      BigDecimal discount, String pricingMessage) {
    this.priority = priority;
    this.currency = currency;
    this.verticalMarket = verticalMarket;
    this.listPrice = listPrice;
    this.discount = discount;
    this.pricingMessage = pricingMessage;
  }

  public int getPriority() {
    return priority;
  }

  public String getCurrency() {
    return currency;
  }

  public String getVerticalMarket() {
    return verticalMarket;
  }

  public BigDecimal getListPrice() {
    return listPrice;
  }

  public BigDecimal getDiscount() {
    return discount;
  }

  /** @return the message, never null */
  public String getPricingMessage() {
    return (pricingMessage == null) ? "" : pricingMessage;
  }
}
