package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.apps.pricingMgr.cartpricer.IRdBizPricingCartAction;
import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;
import com.selnolia.api.apps.pricingMgr.coupons.PricingCartContent;
import com.selnolia.api.appservices.rulesEngine.IAction;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An item rule on the contents of the cart: it fires when its target line is in the cart and the
 * cart holds the SKUs the rule requires (all of them with the and operator, any of them
 * otherwise), each in the quantity required for a match. The action is then applied once per
 * match (apply type 30), to the whole target line (apply type 20) or to a single unit (apply type
 * 10). A shipping rule (category 20) only fires for a target line of the supplier being priced.
 */
public class CartContentsRule extends BasePricingRule {

  private static final Logger LOG = LogManager.getLogger(CartContentsRule.class);

  private ArrayList m_cartContents;
  private IAction m_action;
  private boolean m_isAndOperator;
  private boolean m_applyEveryMatch;
  private int m_targetLine = -1;

  /**
   * The target line is the first line with the rule's target SKU.
   */
  public CartContentsRule(IRdBizCoupon ruleRecord, ArrayList cartContents, IAction action, boolean isAndOperator,
      boolean applyEveryMatch, Timestamp effectiveDate) {
    super(ruleRecord, effectiveDate);
    m_cartContents = (cartContents == null) ? new ArrayList() : cartContents;
    m_action = action;
    m_isAndOperator = isAndOperator;
    m_applyEveryMatch = applyEveryMatch;
    identify(action);
  }

  /**
   * @param targetLine the index of the line the action works on
   */
  public CartContentsRule(IRdBizCoupon ruleRecord, ArrayList cartContents, IAction action, boolean isAndOperator,
      boolean applyEveryMatch, Timestamp effectiveDate, int targetLine) {
    this(ruleRecord, cartContents, action, isAndOperator, applyEveryMatch, effectiveDate);
    m_targetLine = targetLine;
  }

  public boolean fire() throws Exception {
    if (m_action == null) {
      return false;
    }
    int target = (m_targetLine >= 0) ? m_targetLine : findLine(m_ruleRecord.getTargetSku());
    if (target < 0) {
      return false;
    }
    String line = "line[" + target + "]";
    Long category = m_ruleRecord.getRuleCategory();
    if (category != null && category.longValue() == 20L) {
      IStateEntry current = m_state.getStateEntry("cart", "currentSupplierIndex");
      IStateEntry supplier = m_state.getStateEntry(line, "supplierKey");
      if (current == null || supplier == null || !String.valueOf(current.getValue()).equals(String.valueOf(supplier.getValue()))) {
        return false;
      }
    }
    int matches = getMatches();
    if (matches < 1) {
      return false;
    }
    int times = 1;
    if (m_applyEveryMatch) {
      times = matches;
    } else if (getApplyTypeCode() == 20) {
      times = (int) getDouble(line, "quantity");
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("rule " + m_ruleName + " fires on " + line + ", " + matches + " match(es), applied " + times + " time(s)");
    }
    perform(m_action, times);
    return true;
  }

  /** The number of times the cart holds the required contents (1 when none are required). */
  private int getMatches() {
    if (m_cartContents.size() == 0) {
      return 1;
    }
    int matches = m_isAndOperator ? Integer.MAX_VALUE : 0;
    for (int i = 0; i < m_cartContents.size(); i++) {
      PricingCartContent content = (PricingCartContent) m_cartContents.get(i);
      int n = (int) Math.floor(getQuantityInCart(content.getSku()) / content.getQuantity());
      matches = m_isAndOperator ? Math.min(matches, n) : Math.max(matches, n);
    }
    return matches;
  }

  private int getApplyTypeCode() {
    ArrayList actions = m_ruleRecord.getCartActions();
    if (actions == null || actions.size() == 0) {
      return 10;
    }
    Long code = ((IRdBizPricingCartAction) actions.get(0)).getApplyTypeCode();
    return (code == null) ? 10 : code.intValue();
  }
}
