package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.apps.pricingMgr.cartpricer.TieredAmountActions;
import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An order level rule on the cart total, with tiers: of the tiers whose cart total is reached, the
 * one with the highest total is applied once. The total tested is cart.total (before the order
 * level rules); subclasses test another total.
 */
public class CartTotalRule extends BasePricingRule {

  private static final Logger LOG = LogManager.getLogger(CartTotalRule.class);

  protected ArrayList m_tiers;

  public CartTotalRule(IRdBizCoupon ruleRecord, ArrayList tieredAmountActions, Timestamp effectiveDate) {
    super(ruleRecord, effectiveDate);
    m_tiers = (tieredAmountActions == null) ? new ArrayList() : tieredAmountActions;
    for (int i = 0; i < m_tiers.size(); i++) {
      identify(((TieredAmountActions) m_tiers.get(i)).getAction());
    }
  }

  /** The total the tiers are compared with. */
  protected double getTestedTotal() {
    return getDouble("cart", "total");
  }

  public boolean fire() throws Exception {
    double total = getTestedTotal();
    TieredAmountActions best = null;
    for (int i = 0; i < m_tiers.size(); i++) {
      TieredAmountActions tier = (TieredAmountActions) m_tiers.get(i);
      if (tier.getAction() != null && tier.getCartTotalPrice() <= total
          && (best == null || tier.getCartTotalPrice() > best.getCartTotalPrice())) {
        best = tier;
      }
    }
    if (best == null) {
      return false;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("rule " + m_ruleName + " fires on total " + total + ", tier from " + best.getCartTotalPrice());
    }
    perform(best.getAction(), 1);
    return true;
  }
}
