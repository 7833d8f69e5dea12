package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.ItemQuantityRule;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * An item quantity coupon: its tiers are tested against the quantity of the coupon's target SKU,
 * and only while the coupon line is in the cart.
 */
public class CouponItemQuantityRule extends ItemQuantityRule {

  private int m_couponIndex;

  public CouponItemQuantityRule(IRdBizCoupon coupon, int couponIndex, ArrayList tieredQuantityActions, Timestamp effectiveDate) {
    super(coupon, tieredQuantityActions, effectiveDate);
    m_couponIndex = couponIndex;
  }

  public boolean fire() throws Exception {
    if (m_couponIndex < 0 || getState().getStateEntry("couponLine[" + m_couponIndex + "]", "couponID") == null) {
      return false;
    }
    return super.fire();
  }
}
