package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.BasePricingAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sets the current supplier's discountedShipCharge: postOrderRulesShipCharge less the shipping
 * coupons' couponShipDiscount, not below 0. The indices name the coupon lines of the shipping
 * coupons built for this supplier.
 */
public class CouponFinalDiscountedShipChargeAction extends BasePricingAction {

  private static final Logger LOG = LogManager.getLogger(CouponFinalDiscountedShipChargeAction.class);

  private int[] m_couponIndices;

  public CouponFinalDiscountedShipChargeAction(int[] couponIndices) {
    m_itemName = "cart";
    m_couponIndices = couponIndices;
  }

  public void perform(IState state) {
    String supplier = "supplier[" + getCurrentSupplier(state) + "]";
    double charge = getDouble(state, supplier, "postOrderRulesShipCharge") - getDouble(state, supplier, "couponShipDiscount");
    if (charge < 0.0) {
      charge = 0.0;
    }
    setDouble(state, supplier, "discountedShipCharge", charge);
    if (LOG.isDebugEnabled()) {
      LOG.debug(supplier + " discounted ship charge " + charge + " ("
          + (m_couponIndices == null ? 0 : m_couponIndices.length) + " shipping coupon rules)");
    }
  }
}
