package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.BasePricingAction;

/**
 * Totals the cart after the coupons. The coupon lines of the order level coupons (their indices
 * given) get their extended price (minus their discount) again, since their discount changed
 * after the coupon lines were totalled; cart.finalTotal is then postOrderLevelRulesTotal plus the
 * extended prices of all coupon lines.
 */
public class CouponCartFinalTotalAction extends BasePricingAction {

  private int[] m_couponIndices;

  public CouponCartFinalTotalAction(int[] couponIndices) {
    m_itemName = "cart";
    m_couponIndices = couponIndices;
  }

  public void perform(IState state) {
    if (m_couponIndices != null) {
      for (int i = 0; i < m_couponIndices.length; i++) {
        if (m_couponIndices[i] < 0) {
          continue;
        }
        String couponLine = "couponLine[" + m_couponIndices[i] + "]";
        if (state.getStateEntry(couponLine, "quantity") == null) {
          continue;
        }
        double extendedPrice = -getDouble(state, couponLine, "discount");
        setDouble(state, couponLine, "extendedPrice", extendedPrice);
        if (getDouble(state, couponLine, "isNonTaxable") < 1) {
          setDouble(state, couponLine, "taxableAmount", extendedPrice);
          setDouble(state, couponLine, "nonTaxableAmount", 0.0);
        } else {
          setDouble(state, couponLine, "taxableAmount", 0.0);
          setDouble(state, couponLine, "nonTaxableAmount", extendedPrice);
        }
      }
    }
    double finalTotal = getDouble(state, "cart", "postOrderLevelRulesTotal");
    int couponLines = getCouponLineCount(state);
    for (int i = 0; i < couponLines; i++) {
      finalTotal += getDouble(state, "couponLine[" + i + "]", "extendedPrice");
    }
    setDouble(state, "cart", "finalTotal", finalTotal);
  }
}
