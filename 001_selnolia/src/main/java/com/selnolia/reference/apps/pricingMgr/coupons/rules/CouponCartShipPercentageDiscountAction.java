package com.selnolia.reference.apps.pricingMgr.coupons.rules;

/**
 * Shipping coupon taking a percentage (a fraction, 1.0 for free shipping) off the shipping
 * charge.
 */
public class CouponCartShipPercentageDiscountAction extends CouponCartShipDiscountAction {

  public CouponCartShipPercentageDiscountAction(int cartIndex, double percentage, boolean isExclusive) {
    super(cartIndex, percentage, isExclusive);
    m_isAbsolute = false;
  }

  protected double getShipDiscount(double discountable) {
    return discountable * m_amount;
  }

  protected double getPercentage() {
    return m_amount;
  }
}
