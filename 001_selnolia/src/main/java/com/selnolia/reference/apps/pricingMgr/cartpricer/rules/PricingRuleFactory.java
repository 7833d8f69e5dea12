package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.apps.pricingMgr.PricingCart;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.cartpricer.ICartPricer;
import com.selnolia.api.apps.pricingMgr.cartpricer.IPricingRuleFactory;
import com.selnolia.api.apps.pricingMgr.cartpricer.IRdBizPricingCartAction;
import com.selnolia.api.apps.pricingMgr.cartpricer.TieredAmountActions;
import com.selnolia.api.apps.pricingMgr.cartpricer.TieredQuantityActions;
import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;
import com.selnolia.api.appservices.rulesEngine.IAction;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.pricingMgr.cartpricer.bizAPI.BizPricingCartRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the cart pricer's rules from the stored cart pricing rules (those without a coupon ID):
 * item rules (cart contents, rule type 10, and item quantity tiers, type 50) give discounts on
 * their target lines; order rules (cart total tiers, type 20) give discounts on the cart. Pricing
 * rules have category 10, shipping rules category 20 (their discounts go to the shipping charge).
 * <p>
 * Stored amounts follow the price list convention, negative for a reduction; the actions take them
 * negated, and percentages divided by 100.
 */
public class PricingRuleFactory implements IPricingRuleFactory {

  private static final Logger LOG = LogManager.getLogger(PricingRuleFactory.class);

  public PricingRuleFactory() {
  }

  /**
   * The rules without coupons: item rules, line totals, cart total, order rules and the total
   * after them, and with checkShipping the supplier subtotals and shipping charges.
   */
  public ArrayList getRules(ICartPricer cartPricer, PricingCart cart, boolean checkShipping) throws Exception {
    ArrayList rules = new ArrayList();
    Vector lineItems = cart.getLineItems();
    ArrayList skusList = new ArrayList();
    ArrayList featuresList = cart.getFeatures();
    for (int i = 0; lineItems != null && i < lineItems.size(); i++) {
      skusList.add(((PricingLineItem) lineItems.get(i)).getSKU());
    }
    ArrayList itemRules = new ArrayList();
    ArrayList orderRules = new ArrayList();
    if (cart.isRunRules()) {
      itemRules = getItemRules(skusList, featuresList, cart);
      rules.addAll(getPricingOrShippingItemRulesList(itemRules, skusList, featuresList, cart, false));
    }
    for (int i = 0; lineItems != null && i < lineItems.size(); i++) {
      rules.add(new AlwaysFiresRule(new ItemExtendedTotalAction(i)));
    }
    if (checkShipping) {
      rules.add(new AlwaysFiresRule(new SupplierSubTotalAction()));
    }
    rules.add(new AlwaysFiresRule(new CartTotalAction()));
    if (cart.isRunRules()) {
      orderRules = getOrderRules(cart);
      rules.addAll(getPricingOrShippingOrderRulesList(orderRules, cart, false));
    }
    rules.add(new AlwaysFiresRule(new CartPostOrderRulesTotalAction()));
    return rules;
  }

  /**
   * The stored item rules (cart contents and item quantity rules, no coupons) in effect at the
   * cart's pricing date whose target is in the cart: a SKU of skusList or a feature of
   * featuresList.
   */
  protected ArrayList getItemRules(ArrayList skusList, ArrayList featuresList, PricingCart cart) throws Exception {
    ArrayList rules = new ArrayList();
    ArrayList all = getStoredRules(cart);
    for (int i = 0; i < all.size(); i++) {
      BizPricingCartRule rule = (BizPricingCartRule) all.get(i);
      if (!rule.isItemRule()) {
        continue;
      }
      boolean skuTarget = rule.getTargetSku() != null && skusList.contains(rule.getTargetSku());
      boolean featureTarget = rule.getTargetFeature() != null && featuresList != null && featuresList.contains(rule.getTargetFeature());
      if (skuTarget || featureTarget) {
        rules.add(rule);
      }
    }
    return rules;
  }

  /**
   * The stored order level rules (cart total rules, no coupons) in effect at the cart's pricing
   * date.
   */
  protected ArrayList getOrderRules(PricingCart cart) throws Exception {
    ArrayList rules = new ArrayList();
    ArrayList all = getStoredRules(cart);
    for (int i = 0; i < all.size(); i++) {
      BizPricingCartRule rule = (BizPricingCartRule) all.get(i);
      if (rule.getRuleType() == BizPricingCartRule.RULE_TYPE_CART_TOTAL) {
        rules.add(rule);
      }
    }
    return rules;
  }

  /**
   * The stored rules without a coupon ID in effect at the cart's pricing date that apply to the
   * cart's currency and customer type.
   */
  protected ArrayList getStoredRules(PricingCart cart) throws Exception {
    IDsQuery query = BizPricingCartRule.effectiveAt(cart.getEffectivePricingDate());
    query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, QueryHelper.newWhereClause("CouponID", DsQueryOperators.EQUALS, null));
    ArrayList all = BizPricingCartRule.restore(query);
    ArrayList rules = new ArrayList();
    for (int i = 0; i < all.size(); i++) {
      BizPricingCartRule rule = (BizPricingCartRule) all.get(i);
      int status = rule.isValid(cart.getCurrency(), cart.getCustomerType(), cart.getUserKey());
      if (status == IRdBizCoupon.VALID) {
        rules.add(rule);
      } else if (LOG.isDebugEnabled()) {
        LOG.debug(rule + " skipped, status " + status);
      }
    }
    return rules;
  }

  /**
   * Builds the rules of the item rules of one category (shipping or pricing): one rule per target
   * line, a line with the rule's target SKU or one having its target feature.
   */
  protected ArrayList getPricingOrShippingItemRulesList(ArrayList dbRules, ArrayList skusList, ArrayList featuresList,
      PricingCart cart, boolean getShippingRules) throws Exception {
    ArrayList rules = new ArrayList();
    if (dbRules == null) {
      return rules;
    }
    long category = getShippingRules ? 20L : 10L;
    HashMap featureXProducts = cart.getFeatureXProducts();
    for (int r = 0; r < dbRules.size(); r++) {
      BizPricingCartRule dbRule = (BizPricingCartRule) dbRules.get(r);
      if (dbRule.getRuleCategory() == null || dbRule.getRuleCategory().longValue() != category) {
        continue;
      }
      for (int i = 0; i < skusList.size(); i++) {
        String sku = (String) skusList.get(i);
        boolean target = sku != null && sku.equals(dbRule.getTargetSku());
        if (!target && dbRule.getTargetFeature() != null && featureXProducts != null) {
          ArrayList products = (ArrayList) featureXProducts.get(dbRule.getTargetFeature());
          target = products != null && products.contains(sku);
        }
        if (!target) {
          continue;
        }
        if (dbRule.getRuleType() == BizPricingCartRule.RULE_TYPE_ITEM_QUANTITY) {
          rules.add(new ItemQuantityRule(dbRule, getQuantityTieredActions(dbRule, i), cart.getEffectivePricingDate(), i));
        } else {
          ArrayList actions = dbRule.getCartActions();
          if (actions.size() == 0) {
            continue;
          }
          IRdBizPricingCartAction action = (IRdBizPricingCartAction) actions.get(0);
          boolean isAndOperator = dbRule.getSkuOperatorCode().intValue() == 10;
          boolean applyEveryMatch = action.getApplyTypeCode() != null && action.getApplyTypeCode().intValue() == 30;
          rules.add(new CartContentsRule(dbRule, getCartContents(dbRule), getItemAction(action, i), isAndOperator,
              applyEveryMatch, cart.getEffectivePricingDate(), i));
        }
      }
    }
    return rules;
  }

  /**
   * Builds the rules of the order level rules of one category (shipping or pricing).
   */
  protected ArrayList getPricingOrShippingOrderRulesList(ArrayList dbRules, PricingCart cart, boolean getShippingRules)
      throws Exception {
    ArrayList rules = new ArrayList();
    if (dbRules == null) {
      return rules;
    }
    long category = getShippingRules ? 20L : 10L;
    for (int r = 0; r < dbRules.size(); r++) {
      BizPricingCartRule dbRule = (BizPricingCartRule) dbRules.get(r);
      if (dbRule.getRuleCategory() == null || dbRule.getRuleCategory().longValue() != category) {
        continue;
      }
      ArrayList tiers = new ArrayList();
      ArrayList actions = dbRule.getCartActions();
      for (int i = 0; i < actions.size(); i++) {
        IRdBizPricingCartAction action = (IRdBizPricingCartAction) actions.get(i);
        double amount = -action.getDiscountAmount().doubleValue();
        IAction cartAction = action.getIsAbsolute() ? (IAction) new CartFlatDiscountAction(amount)
            : (IAction) new CartPercentageDiscountAction(amount / 100.0);
        tiers.add(new TieredAmountActions(action.getCartTotalPrice().doubleValue(), cartAction));
      }
      rules.add(new CartTotalRule(dbRule, tiers, cart.getEffectivePricingDate()));
    }
    return rules;
  }

  /**
   * @return the SKUs (PricingCartContent objects) the cart contents rule requires
   */
  protected ArrayList getCartContents(IRdBizCoupon dbRule) throws Exception {
    ArrayList contents = dbRule.getCartContents();
    return (contents == null) ? new ArrayList() : contents;
  }

  /** The action of an item rule on the line: apply type 10 a single unit, else the whole line. */
  private IAction getItemAction(IRdBizPricingCartAction action, int line) {
    double amount = -action.getDiscountAmount().doubleValue();
    boolean singleUnit = action.getApplyTypeCode() != null && action.getApplyTypeCode().intValue() == 10;
    if (action.getIsAbsolute()) {
      return singleUnit ? (IAction) new ItemSingleUnitFlatDiscountAction(line, amount) : new ItemFlatDiscountAction(line, amount);
    }
    return singleUnit ? (IAction) new ItemSingleUnitPercentageDiscountAction(line, amount / 100.0)
        : new ItemPercentageDiscountAction(line, amount / 100.0);
  }

  private ArrayList getQuantityTieredActions(BizPricingCartRule dbRule, int line) {
    ArrayList tiers = new ArrayList();
    ArrayList actions = dbRule.getCartActions();
    for (int i = 0; i < actions.size(); i++) {
      IRdBizPricingCartAction action = (IRdBizPricingCartAction) actions.get(i);
      tiers.add(new TieredQuantityActions(action.getSkuTotalQty().intValue(), getItemAction(action, line)));
    }
    return tiers;
  }
}
