package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.CartTotalRule;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * An order level pricing coupon: its tiers are tested against the cart total after the order
 * level rules (cart.postOrderLevelRulesTotal).
 */
public class CouponCartTotalRule extends CartTotalRule {

  public CouponCartTotalRule(IRdBizCoupon coupon, ArrayList tieredAmountActions, Timestamp effectiveDate) {
    super(coupon, tieredAmountActions, effectiveDate);
  }

  protected double getTestedTotal() {
    return getDouble("cart", "postOrderLevelRulesTotal");
  }
}
