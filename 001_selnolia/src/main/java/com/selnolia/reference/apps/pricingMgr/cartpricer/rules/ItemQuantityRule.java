package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.apps.pricingMgr.cartpricer.TieredQuantityActions;
import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An item rule on the quantity of its target SKU in the cart, with tiers: of the tiers whose
 * quantity is reached, the one with the highest quantity is applied, to the whole target line
 * (the action is applied as many times as the line's quantity) or to one unit.
 */
public class ItemQuantityRule extends BasePricingRule {

  private static final Logger LOG = LogManager.getLogger(ItemQuantityRule.class);

  protected ArrayList m_tiers;

  protected int m_targetLine = -1;

  public ItemQuantityRule(IRdBizCoupon ruleRecord, ArrayList tieredQuantityActions, Timestamp effectiveDate) {
    super(ruleRecord, effectiveDate);
    m_tiers = (tieredQuantityActions == null) ? new ArrayList() : tieredQuantityActions;
    for (int i = 0; i < m_tiers.size(); i++) {
      identify(((TieredQuantityActions) m_tiers.get(i)).getAction());
    }
  }

  /**
   * @param targetLine the index of the line the tiers' actions work on
   */
  public ItemQuantityRule(IRdBizCoupon ruleRecord, ArrayList tieredQuantityActions, Timestamp effectiveDate, int targetLine) {
    this(ruleRecord, tieredQuantityActions, effectiveDate);
    m_targetLine = targetLine;
  }

  public boolean fire() throws Exception {
    int target = (m_targetLine >= 0) ? m_targetLine : findLine(m_ruleRecord.getTargetSku());
    if (target < 0) {
      return false;
    }
    double quantity = getQuantityInCart(m_ruleRecord.getTargetSku());
    if (m_ruleRecord.getTargetSku() == null) {
      quantity = getDouble("line[" + target + "]", "quantity");
    }
    TieredQuantityActions best = null;
    for (int i = 0; i < m_tiers.size(); i++) {
      TieredQuantityActions tier = (TieredQuantityActions) m_tiers.get(i);
      if (tier.getAction() != null && tier.getSkuTotalQty() <= quantity
          && (best == null || tier.getSkuTotalQty() > best.getSkuTotalQty())) {
        best = tier;
      }
    }
    if (best == null) {
      return false;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("rule " + m_ruleName + " fires on quantity " + quantity + ", tier from " + best.getSkuTotalQty());
    }
    perform(best.getAction(), (int) getDouble("line[" + target + "]", "quantity"));
    return true;
  }
}
