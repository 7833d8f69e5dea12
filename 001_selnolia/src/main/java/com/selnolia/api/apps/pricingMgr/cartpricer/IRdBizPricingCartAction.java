package com.selnolia.api.apps.pricingMgr.cartpricer;

import java.math.BigDecimal;

/**
 * One action (discount tier) of a cart pricing rule or coupon. Discount amounts are stored as
 * negative numbers (a price reduction); percentages are in percent.
 */
public interface IRdBizPricingCartAction {

  /** 10: a single unit, 20: the whole line, 30: every match of the rule. */
  public Long getApplyTypeCode();

  public BigDecimal getDiscountAmount();

  public boolean getIsAbsolute();

  public boolean getIsFlatFee();

  /** The cart total from which this tier applies (cart total rules). */
  public BigDecimal getCartTotalPrice();

  /** The SKU quantity from which this tier applies (item quantity rules). */
  public Long getSkuTotalQty();
}
