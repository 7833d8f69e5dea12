package com.selnolia.reference.apps.pricingMgr.coupons.rules;

/**
 * Shipping coupon making the (discountable) shipping charge a flat fee: it takes off whatever is
 * above the fee.
 */
public class CouponCartShipFlatFeeAction extends CouponCartShipDiscountAction {

  public CouponCartShipFlatFeeAction(int cartIndex, double fee, boolean isExclusive) {
    super(cartIndex, fee, isExclusive);
    m_isAbsolute = false;
    m_isFlatFee = true;
  }

  protected double getShipDiscount(double discountable) {
    return discountable - m_amount;
  }

  protected double getFlatFee() {
    return -m_amount;
  }
}
