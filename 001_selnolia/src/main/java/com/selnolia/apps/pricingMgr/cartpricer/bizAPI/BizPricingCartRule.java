/*
 * Builds an in-memory snapshot of one cart pricing rule. The constructor copies the rule bean's
 * fields, then load() runs separate data-store queries keyed by PricingRuleKey for the rule's
 * actions, its required cart contents and, for coupons only, the assigned users. The static
 * restore turns a query, for example one from effectiveAt, into a list of these snapshots sorted
 * by rule key. isValid then checks a snapshot against a currency, customer type and user. Nothing
 * is read again after construction, so store changes reach only objects restored later.
 */
package com.selnolia.apps.pricingMgr.cartpricer.bizAPI;

import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;
import com.selnolia.api.apps.pricingMgr.coupons.PricingCartContent;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.PricingCartActionBean;
import com.selnolia.bean.simple.PricingCartActionListBean;
import com.selnolia.bean.simple.PricingCartRuleBean;
import com.selnolia.bean.simple.PricingCartRuleContentBean;
import com.selnolia.bean.simple.PricingCartRuleContentListBean;
import com.selnolia.bean.simple.PricingCartRuleListBean;
import com.selnolia.bean.simple.PricingCouponAssignmentBean;
import com.selnolia.bean.simple.PricingCouponAssignmentListBean;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A stored cart pricing rule (data object PricingCartRule) with its actions (PricingCartAction),
 * the SKUs a cart contents rule requires (PricingCartRuleContent) and, for a coupon, the users it
 * is assigned to (PricingCouponAssignment; none means everybody).
 */
public class BizPricingCartRule implements IRdBizCoupon, Serializable {

  private static final Logger LOG = LogManager.getLogger(BizPricingCartRule.class);

  /** Rule type of a cart contents rule (an item rule). */
  public static final long RULE_TYPE_CART_CONTENTS = 10L;

  /** Rule type of a cart total rule (an order level rule). */
  public static final long RULE_TYPE_CART_TOTAL = 20L;

  /** Rule type of an item quantity rule (an item rule). */
  public static final long RULE_TYPE_ITEM_QUANTITY = 50L;

  private Long pricingRuleKey;
  private String ruleName;
  private String ruleDescription;
  private Long ruleType;
  private Long ruleCategory;
  private String couponID;
  private boolean exclusivityFlag;
  private Long skuOperatorCode;
  private String targetSku;
  private Long targetFeature;
  private Timestamp startDate;
  private Timestamp endDate;
  private boolean enabled;
  private Long currencyCode;
  private Long customerType;
  /**
   * These lists are filled by load() and are never null after construction, even for a rule
   * without a key.
   */
  private ArrayList cartActions;
  private ArrayList cartContents;
  /**
   * Holds the user keys of the coupon's assignments. The list stays empty for a rule without a
   * coupon ID, and an empty list lets every user pass.
   */
  private ArrayList assignedUsers;

  public BizPricingCartRule(PricingCartRuleBean bean) throws ICCException {
    pricingRuleKey = bean.getPricingRuleKey();
    ruleName = bean.getRuleName();
    ruleDescription = bean.getRuleDescription();
    ruleType = bean.getRuleType();
    ruleCategory = bean.getRuleCategory();
    couponID = bean.getCouponID();
    // Only Boolean.TRUE makes the rule exclusive; null counts as not exclusive.
    exclusivityFlag = Boolean.TRUE.equals(bean.getExclusivityFlag());
    skuOperatorCode = bean.getSkuOperatorCode();
    targetSku = bean.getTargetSku();
    targetFeature = bean.getTargetFeature();
    startDate = bean.getStartDate();
    endDate = bean.getEndDate();
    // The rule is enabled unless the flag equals "false" in any letter case. A null flag or any
    // other text leaves it enabled.
    enabled = !"false".equalsIgnoreCase(bean.getEnabledFlag());
    currencyCode = bean.getCurrencyLookupCode();
    customerType = bean.getCustomerTypeCode();
    // load() reads pricingRuleKey and couponID, so it must run after the field copies above.
    load();
  }

  private void load() throws ICCException {
    cartActions = new ArrayList();
    cartContents = new ArrayList();
    assignedUsers = new ArrayList();
    // A keyless rule keeps its empty lists. isValid then reports NO_ACTION once the earlier checks
    // pass.
    if (pricingRuleKey == null) {
      return;
    }
    // Every query in this class gets a fresh context from newContext, set up the same way: page
    // size and result limit of -1, with no access check.
    DataContext dc = newContext();
    IDsQuery byRule = QueryHelper.newWhereClause("PricingRuleKey", DsQueryOperators.EQUALS, pricingRuleKey);

    PricingCartActionListBean actions = new PricingCartActionListBean();
    actions.restore(dc, byRule);
    for (Iterator it = actions.getIterator(); it.hasNext();) {
      cartActions.add(new BizPricingCartAction((PricingCartActionBean) it.next()));
    }

    PricingCartRuleContentListBean contents = new PricingCartRuleContentListBean();
    contents.restore(newContext(), QueryHelper.newWhereClause("PricingRuleKey", DsQueryOperators.EQUALS, pricingRuleKey));
    for (Iterator it = contents.getIterator(); it.hasNext();) {
      PricingCartRuleContentBean content = (PricingCartRuleContentBean) it.next();
      // A content row without a quantity requires one unit; for example, SKU A with a null
      // quantity becomes (A, 1).
      long quantity = (content.getQuantity() == null) ? 1L : content.getQuantity().longValue();
      cartContents.add(new PricingCartContent(content.getSKU(), quantity));
    }

    // Assignments are read only for coupons, so an ordinary rule is never rejected as
    // NOT_ASSIGNED.
    if (couponID != null) {
      PricingCouponAssignmentListBean assignments = new PricingCouponAssignmentListBean();
      assignments.restore(newContext(), QueryHelper.newWhereClause("PricingRuleKey", DsQueryOperators.EQUALS, pricingRuleKey));
      for (Iterator it = assignments.getIterator(); it.hasNext();) {
        assignedUsers.add(((PricingCouponAssignmentBean) it.next()).getUserKey());
      }
    }
  }

  private static DataContext newContext() {
    DataContext dc = new DataContext();
    dc.setNumPerPage(-1);
    dc.setMaxResults(-1);
    dc.disableAccessCheck();
    return dc;
  }

  /**
   * @param query the selection of the rules, null for all
   * @return the BizPricingCartRule objects of the rules selected
   */
  public static ArrayList restore(IDsQuery query) throws ICCException {
    PricingCartRuleListBean rules = new PricingCartRuleListBean();
    // The ascending key sort keeps the returned list in rule key order.
    rules.addSort("PricingRuleKey", true);
    rules.restore(newContext(), query);
    ArrayList result = new ArrayList();
    for (Iterator it = rules.getIterator(); it.hasNext();) {
      result.add(new BizPricingCartRule((PricingCartRuleBean) it.next()));
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("restored " + result.size() + " cart pricing rules");
    }
    return result;
  }

  /**
   * Selection of the enabled rules in effect at the date (a null start or end date is open).
   */
  public static IDsQuery effectiveAt(Timestamp date) {
    // A null date means the current time.
    if (date == null) {
      date = new Timestamp(System.currentTimeMillis());
    }
    // Builds EnabledFlag = "true" AND (StartDate is null OR StartDate <= date) AND (EndDate is
    // null OR EndDate >= date). Both bounds are inclusive, so a rule whose end date equals the
    // given time still qualifies. Only rows whose flag is exactly "true" are selected.
    IDsQuery query = QueryHelper.newWhereClause("EnabledFlag", DsQueryOperators.EQUALS, "true");
    IDsQuery q = QueryHelper.newWhereClause("StartDate", DsQueryOperators.EQUALS, null);
    q = QueryHelper.addWhereClause(q, DsQueryOperators.OR, "StartDate", DsQueryOperators.LE, date);
    query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, q);
    q = QueryHelper.newWhereClause("EndDate", DsQueryOperators.EQUALS, null);
    q = QueryHelper.addWhereClause(q, DsQueryOperators.OR, "EndDate", DsQueryOperators.GE, date);
    return QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, q);
  }

  public Long getPricingRuleKey() {
    return pricingRuleKey;
  }

  public String getRuleName() {
    return ruleName;
  }

  public String getCouponID() {
    return couponID;
  }

  public Long getRuleCategory() {
    return ruleCategory;
  }

  public long getRuleType() {
    // A missing type reads as 0, which matches no RULE_TYPE constant, so isItemRule returns false
    // for it.
    return (ruleType == null) ? 0L : ruleType.longValue();
  }

  public String getRuleDescription() {
    return ruleDescription;
  }

  public boolean getExclusivityFlag() {
    return exclusivityFlag;
  }

  public Long getSkuOperatorCode() {
    // A missing operator reads as code 10.
    return (skuOperatorCode == null) ? new Long(10L) : skuOperatorCode;
  }

  public String getTargetSku() {
    return targetSku;
  }

  public Long getTargetFeature() {
    return targetFeature;
  }

  /**
   * The list is returned as held, so a caller that changes it changes this rule.
   */
  public ArrayList getCartActions() {
    return cartActions;
  }

  public ArrayList getCartContents() {
    return cartContents;
  }

  public Timestamp getStartDate() {
    return startDate;
  }

  public Timestamp getEndDate() {
    return endDate;
  }

  /** True for an item level rule (cart contents or item quantity), false for an order level one. */
  public boolean isItemRule() {
    // Cart total (20), any other type and a missing type all count as order level.
    long type = getRuleType();
    return type == RULE_TYPE_CART_CONTENTS || type == RULE_TYPE_ITEM_QUANTITY;
  }

  /**
   * Runs the checks in a fixed order and returns the first failure: enabled, date window against
   * the current clock, category and type present, at least one action, coupon assignment, customer
   * type, then currency. A null argument or a rule value of null skips that comparison; for
   * example, rule currency 5 with a null currency argument passes. With assigned users, a null
   * userKey fails as NOT_ASSIGNED.
   */
  public int isValid(Long currency, Long customer, Long userKey) {
    long now = System.currentTimeMillis();
    if (!enabled) {
      return NOT_ENABLED;
    }
    // A start or end exactly equal to now still counts as effective.
    if ((startDate != null && startDate.getTime() > now) || (endDate != null && endDate.getTime() < now)) {
      return NOT_EFFECTIVE;
    }
    if (ruleCategory == null || ruleType == null) {
      return NO_RULE;
    }
    if (cartActions.size() == 0) {
      return NO_ACTION;
    }
    if (assignedUsers.size() > 0 && (userKey == null || !assignedUsers.contains(userKey))) {
      return NOT_ASSIGNED;
    }
    if (customerType != null && customer != null && !customerType.equals(customer)) {
      return CUSTOMER_TYPE_MISMATCH;
    }
    if (currencyCode != null && currency != null && !currencyCode.equals(currency)) {
      return CURRENCY_MISMATCH;
    }
    return VALID;
  }

  public String toString() {
    // The coupon part is added only when the rule has a coupon ID.
    return "cart rule " + pricingRuleKey + " " + ruleName + (couponID != null ? " coupon " + couponID : "") + " type "
        + ruleType + " category " + ruleCategory;
  }
}
