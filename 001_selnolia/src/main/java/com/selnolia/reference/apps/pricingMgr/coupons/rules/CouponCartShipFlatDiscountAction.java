package com.selnolia.reference.apps.pricingMgr.coupons.rules;

/**
 * Shipping coupon taking a fixed amount off the shipping charge.
 */
public class CouponCartShipFlatDiscountAction extends CouponCartShipDiscountAction {

  public CouponCartShipFlatDiscountAction(int cartIndex, double amount, boolean isExclusive) {
    super(cartIndex, amount, isExclusive);
    m_isAbsolute = true;
  }

  protected double getShipDiscount(double discountable) {
    return m_amount * getTimesToApply();
  }
}
