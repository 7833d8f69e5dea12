package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.CartTotalRule;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A shipping coupon: its tiers are tested against the cart total after all discounts and coupons
 * (cart.finalTotal), and its action takes a discount off the shipping charge of the supplier being
 * priced.
 */
public class CouponCartTotalShippingRule extends CartTotalRule {

  public CouponCartTotalShippingRule(IRdBizCoupon coupon, ArrayList tieredAmountActions, Timestamp effectiveDate) {
    super(coupon, tieredAmountActions, effectiveDate);
  }

  protected double getTestedTotal() {
    return getDouble("cart", "finalTotal");
  }
}
