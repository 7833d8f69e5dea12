/*
 * Builds the ordered list of rules a cart pricer runs, extending the base pricing rule factory
 * with coupon rules built from coupon records. getRules gathers line-item SKUs and coupon SKUs
 * from the cart, then interleaves always-firing total actions with item rules, coupon item rules,
 * order rules and coupon order rules in a fixed sequence. When shipping is requested,
 * getRulesForShipping adds one block of shipping actions per distinct supplier. Coupon actions
 * find their coupon and target SKU by position in the lists built in getRules. The field
 * orderLevelCouponIndices is shared state that must be filled by the coupon order rule builder
 * before the final-total actions are constructed.
 */
package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.apps.pricingMgr.PricingCart;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.cartpricer.Assert;
import com.selnolia.api.apps.pricingMgr.cartpricer.ICartPricer;
import com.selnolia.api.apps.pricingMgr.cartpricer.IRdBizPricingCartAction;
import com.selnolia.api.apps.pricingMgr.cartpricer.TieredAmountActions;
import com.selnolia.api.apps.pricingMgr.cartpricer.TieredQuantityActions;
import com.selnolia.api.apps.pricingMgr.coupons.CouponsAPI;
import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;
import com.selnolia.api.appservices.rulesEngine.IAction;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.AlwaysFiresRule;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.CartAggregatedDisplayShipChargeAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.CartAggregatedShipChargeAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.CartContentsRule;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.CartPostOrderRulesTotalAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.CartSetCurrentSupplierIndexAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.CartSplitShipByDiscountabilityAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.CartTotalAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.ItemExtendedTotalAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.ItemNonShippableTotalAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.ItemShipNonDiscountableTotalAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.PricingRuleFactory;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.SupplierApplyItemShipDiscountsAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.SupplierDisplayShipChargeAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.SupplierDisplayToItemShipChargeAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.SupplierFinalShipChargeAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.SupplierPostOrderRulesShipChargeAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.SupplierRuleBaseTotalAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.SupplierShippableTotalAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.SupplierSubTotalAction;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.SupplierSubTotalFinalAction;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouponsRuleFactory extends PricingRuleFactory {

	private static final Logger log = LogManager.getLogger(CouponsRuleFactory.class);
	/**
	 * Positions of order-level coupons in the coupon list, one slot per coupon record passed to
	 * getPricingOrShippingCouponOrderRules. It stays null until that method runs on this instance.
	 * Each call replaces it with a new array, so actions built earlier keep the array they were
	 * handed.
	 */
	protected int []orderLevelCouponIndices = null;

    /**
     * Maps a combinational coupon's single cart action to an item discount on the target SKU. The
     * stored discount is negated, so 5 becomes -5, and percentages are also scaled, so 15 becomes
     * -0.15. Apply type 10 selects a single-unit action, and 20 or 30 select the whole-item
     * action. Any other code returns null.
     */
    protected IAction getCouponCombinationalAction(IRdBizCoupon dbCouponRecord,int idxCoupon,int idxTargetSKU) throws Exception{
        ArrayList actions = dbCouponRecord.getCartActions();
        // The assertion requires exactly one action, so a record with zero or several actions
        // fails here rather than silently using the first.
        Assert.assertion(actions.size() == 1,"Combinational rules can only have one action");
        IRdBizPricingCartAction action = (IRdBizPricingCartAction)actions.get(0);
        Object discountAction = null;                    
        double amount = - action.getDiscountAmount().doubleValue();

		if (action.getIsAbsolute()) {
			switch (action.getApplyTypeCode().intValue()) {
				case 10: {
					discountAction =  new CouponItemSingleUnitFlatDiscountAction(idxCoupon,idxTargetSKU,amount, dbCouponRecord.getExclusivityFlag());
					break;
				}
				case 20:
				case 30:
					discountAction = new CouponItemFlatDiscountAction(idxCoupon,idxTargetSKU,amount, dbCouponRecord.getExclusivityFlag());
					break;
				default:
					break;
			}
		} else {
			switch (action.getApplyTypeCode().intValue()) {
				case 10: {
					discountAction = new CouponItemSingleUnitPercentageDiscountAction(idxCoupon,idxTargetSKU,amount/100.0, dbCouponRecord.getExclusivityFlag());
					break;
				}
				case 20:
				case 30:
					discountAction = new CouponItemPercentageDiscountAction(idxCoupon,idxTargetSKU,amount/100.0, dbCouponRecord.getExclusivityFlag());
					break;
				default:
					break;
			}
		}
                
        return (IAction) discountAction;
    }

	/**
	 * Turns each cart action of an order-level coupon into a tier keyed by the action's cart total
	 * price threshold. Category 10 yields cart total discounts and category 20 yields shipping
	 * discounts. A null action list gives an empty list.
	 */
	protected ArrayList getCouponAmountTieredActions(int idxCoupon,IRdBizCoupon dbCouponRecord) throws Exception{
		ArrayList ret = new ArrayList();
		ArrayList actions = dbCouponRecord.getCartActions();
		if (actions == null) return ret;
		int noActions = actions.size();
		for (int i=0;i<noActions;i++){
			IRdBizPricingCartAction action = (IRdBizPricingCartAction)actions.get(i);
			Object discountAction = null;
			TieredAmountActions tier = null;
			double amount =  -action.getDiscountAmount().doubleValue();
			if (dbCouponRecord.getRuleCategory().longValue()==10L) {
				if (action.getIsAbsolute()) {
					discountAction = new CouponCartFlatDiscountAction(idxCoupon, amount, dbCouponRecord.getExclusivityFlag());
				} else {
					discountAction = new CouponCartPercentageDiscountAction(idxCoupon, amount / 100.0, dbCouponRecord.getExclusivityFlag());
				}
			} else if (dbCouponRecord.getRuleCategory().longValue()==20L) {
				if (action.getIsAbsolute()) {
					discountAction = new CouponCartShipFlatDiscountAction(idxCoupon, amount, dbCouponRecord.getExclusivityFlag());
				} else {
					// A non-absolute shipping action is either a percentage off or, when flagged
					// as a flat fee, a fixed charge using the negated amount unscaled.
					if (!action.getIsFlatFee()) {
						discountAction = new CouponCartShipPercentageDiscountAction(idxCoupon, amount / 100.0, dbCouponRecord.getExclusivityFlag());
					} else {
						discountAction = new CouponCartShipFlatFeeAction(idxCoupon, amount, dbCouponRecord.getExclusivityFlag());
					}
				}
			}
			tier = new TieredAmountActions(action.getCartTotalPrice().doubleValue(),(IAction)discountAction);
			ret.add(tier);
		}
		return ret;
	}

	/**
	 * Builds the item-level rule for one coupon record. Rule type 10 becomes a contents rule with
	 * one combinational action, type 50 becomes a quantity-tiered rule, and any other type returns
	 * null, which callers still add to their lists.
	 */
	protected IRule createCouponItemRule(int idxCoupon,int idxTargetSKU,IRdBizCoupon dbCouponRecord,ICartPricer cartPricer,
		PricingCart cart) throws Exception {
		long ruleType = dbCouponRecord.getRuleType();
		Object rule = null;        

		if (ruleType == 10L) {
			ArrayList actions = dbCouponRecord.getCartActions();
			Assert.assertion(actions.size() == 1,"Combinational rules can only have one action");
			IRdBizPricingCartAction action = (IRdBizPricingCartAction)actions.get(0);
			// SKU operator code 10 makes the contents rule require all listed SKUs. Any other code
			// is passed as false.
			boolean isAndOperator = (dbCouponRecord.getSkuOperatorCode().intValue() == 10);
                      
			// Apply type 30 tells the contents rule to apply the discount on every match, not just
			// once.
			boolean applyEveryMatch = action.getApplyTypeCode().intValue() == 30;
			rule =  new CartContentsRule(dbCouponRecord,getCartContents(dbCouponRecord), 
				getCouponCombinationalAction(dbCouponRecord, idxCoupon,idxTargetSKU), isAndOperator, applyEveryMatch, cart.getEffectivePricingDate());
		} else if (ruleType == 50L) {
			rule = new CouponItemQuantityRule(dbCouponRecord,idxCoupon,
				getCouponQuantityTieredActions(dbCouponRecord,idxCoupon,idxTargetSKU),cart.getEffectivePricingDate());
		}
		return (IRule)rule;
	}
	/**
	 * Builds one quantity tier per cart action, keyed by the action's SKU total quantity. Apply
	 * type 20 discounts the whole item. Every other apply type discounts a single unit, choosing
	 * flat or percentage by the absolute flag, with percentages negated and divided by 100.
	 */
	protected ArrayList getCouponQuantityTieredActions(IRdBizCoupon dbCouponRecord,int idxCoupon,int idxTargetSKU) throws Exception{
		ArrayList ret = new ArrayList();
		ArrayList actions = dbCouponRecord.getCartActions();
		if (actions == null) return ret;
		int noActions = actions.size();
		for (int i=0;i<noActions;i++){
			IRdBizPricingCartAction action = (IRdBizPricingCartAction)actions.get(i);
			IAction discount = null;
			TieredQuantityActions tier = null;
			double amount =  -action.getDiscountAmount().doubleValue();
			Object discountAction;
			int applyTypeCode = action.getApplyTypeCode().intValue();
			if (applyTypeCode == 20){
				if (action.getIsAbsolute()){
					discountAction = new CouponItemFlatDiscountAction(idxCoupon,idxTargetSKU,amount, dbCouponRecord.getExclusivityFlag());
				} else {
					discountAction = new CouponItemPercentageDiscountAction(idxCoupon,idxTargetSKU,amount/100.0, dbCouponRecord.getExclusivityFlag());
				}
			} else if (action.getIsAbsolute()){
				discountAction = new CouponItemSingleUnitFlatDiscountAction(idxCoupon,idxTargetSKU,amount, dbCouponRecord.getExclusivityFlag());
			} else {
				//relative type
				discountAction = new CouponItemSingleUnitPercentageDiscountAction(idxCoupon,idxTargetSKU,amount/100.0, dbCouponRecord.getExclusivityFlag());
			}
			tier = new TieredQuantityActions(action.getSkuTotalQty().intValue(),(IAction)discountAction);
			ret.add(tier);
		}
		return ret;
	}

	/**
	 * Asks CouponsAPI for item-level coupon records for the cart, with the flag set to true. The
	 * SKU and coupon list arguments are not consulted. A null result is replaced by an empty list
	 * so callers can iterate it directly.
	 */
	protected ArrayList getCouponItemRules(ArrayList skusList,ArrayList couponsList,ICartPricer pricer, PricingCart shoppingCart) throws Exception{
		boolean bGetItemRules = true;
		ArrayList items = CouponsAPI.getAllCoupons(bGetItemRules, shoppingCart);
                
		if (items == null) items = new ArrayList();
		return items;
	}

	/**
	 * Keeps only the records whose category matches the requested kind, 20 for shipping and 10 for
	 * pricing, and builds an item rule for each. indexOf returns -1 for a coupon ID or target SKU
	 * missing from its list, and that -1 is passed on to the actions unchanged.
	 */
	protected ArrayList getPricingOrShippingCouponItemRules(ArrayList dbRules,ArrayList skusList,ArrayList couponsList,ICartPricer pricer,
		PricingCart shoppingCart, boolean getShippingRules) throws Exception{

		ArrayList constructedRules = new ArrayList();
		
		int requiredRuleCategory = 20;
		if (!getShippingRules){
			requiredRuleCategory = 10;
		}

		if (dbRules == null) return constructedRules;
		
		for (int i=0;i<dbRules.size();i++){
			
			IRdBizCoupon dbCoupon = (IRdBizCoupon)dbRules.get(i);
			if (dbCoupon.getRuleCategory().intValue() != requiredRuleCategory) continue;
			int idxCoupon =  couponsList.indexOf(dbCoupon.getCouponID());
			String targetSKU = dbCoupon.getTargetSku();
			int idxTargetSKU = skusList.indexOf(targetSKU);
			IRule aRule = createCouponItemRule(idxCoupon,idxTargetSKU,dbCoupon,pricer, shoppingCart);
			constructedRules.add(aRule);
		}
		return constructedRules;
	}

	/**
	 * Builds the order-level rules for records of the requested category and records each coupon's
	 * list position in orderLevelCouponIndices at the record's own index. Skipped records leave
	 * their slot at 0. For example, three records in categories 10, 20, 10 with pricing requested
	 * give an array of length 3 with slots 0 and 2 set and slot 1 left at 0.
	 */
	protected ArrayList getPricingOrShippingCouponOrderRules(ArrayList dbRules,ArrayList couponsList,PricingCart cart, boolean getShippingRules) throws Exception{
		ArrayList constructedRules = new ArrayList();	
		if (dbRules == null) return constructedRules;
		int requiredRuleCategory = 20;
		if (!getShippingRules){
			requiredRuleCategory = 10;
		}
		orderLevelCouponIndices = new int[dbRules.size()];

		for (int i=0;i<dbRules.size();i++){
			IRdBizCoupon dbCoupon = (IRdBizCoupon)dbRules.get(i);
			if (dbCoupon.getRuleCategory().intValue() != requiredRuleCategory) continue;
			int idxCoupon =  couponsList.indexOf(dbCoupon.getCouponID());
			orderLevelCouponIndices[i] = idxCoupon;
			IRule aRule = createCouponOrderRule(idxCoupon,dbCoupon,cart.getEffectivePricingDate());
			constructedRules.add(aRule);
		}
		return constructedRules;
	}

    	/**
    	 * Only rule type 20 produces an order rule. It is a cart total rule for category 10 or a
    	 * shipping total rule for category 20, both fed by the amount tiers. Other combinations
    	 * return null.
    	 */
    	protected IRule createCouponOrderRule(int idxCoupon,IRdBizCoupon dbCouponRecord,Timestamp effectiveDate) throws Exception {
        long ruleType = dbCouponRecord.getRuleType();
        long ruleCategory = dbCouponRecord.getRuleCategory();
        Object rule = null;        
        if (ruleType == 20L && ruleCategory == 10L){
			rule = new CouponCartTotalRule(dbCouponRecord,getCouponAmountTieredActions(idxCoupon,dbCouponRecord),effectiveDate);
        } else if (ruleType == 20L && ruleCategory == 20L) {
			rule = new CouponCartTotalShippingRule(dbCouponRecord,getCouponAmountTieredActions(idxCoupon,dbCouponRecord),effectiveDate);
        }
        return (IRule)rule;
    }

	/**
	 * Same CouponsAPI lookup as for item rules, but with the flag false to fetch order-level
	 * coupons. The result may be null, and the caller checks for that.
	 */
	protected ArrayList getCouponOrderRules(ArrayList couponsList,PricingCart shoppingCart) throws Exception{
		boolean bGetItemRules = false;
		ArrayList validCoupons = CouponsAPI.getAllCoupons(bGetItemRules, shoppingCart);
		return validCoupons;
	}

	/**
	 * Pricing-only entry point, equivalent to the three-argument form with shipping disabled.
	 */
	public ArrayList getRules(ICartPricer cartPricer,PricingCart cart) throws Exception {
		ArrayList rules = getRules(cartPricer,cart,false);
		return rules;
	}

	/**
	 * Rule order matters because later always-firing actions read totals produced by earlier ones.
	 * The sequence is: item rules, item extended totals, coupon item rules, coupon extended
	 * totals, cart total, order rules, post-order total, coupon order rules, final coupon total,
	 * and then shipping when requested.
	 */
	public ArrayList getRules(ICartPricer cartPricer,PricingCart cart, boolean checkShipping) throws Exception {
		ArrayList rules = new ArrayList();

		Vector lineItems =  cart.getLineItems();
		ArrayList skusList = new ArrayList();
		ArrayList couponsList = new ArrayList();
 		ArrayList featuresList = cart.getFeatures();

        ArrayList allItemRules = new ArrayList();
        ArrayList allOrderRules = new ArrayList();
        ArrayList allCouponOrderRules = new ArrayList();
        ArrayList allCouponItemRules = new ArrayList();

		// SKU positions in skusList match line item positions, which is what idxTargetSKU and
		// ItemExtendedTotalAction(i) rely on.
		if (cart.isRunRules() && lineItems != null){
			for (int i=0;i<lineItems.size();i++){
				PricingLineItem lineItem = ((PricingLineItem)lineItems.get(i));
				skusList.add(lineItem.getSKU());
			}

			allItemRules = getItemRules(skusList,featuresList,cart);
            rules.addAll(getPricingOrShippingItemRulesList(allItemRules,skusList,featuresList,cart,false));
		}

		// Extended totals are added for every line item even when rules are switched off, so
		// pricing still produces totals.
		for (int i=0;lineItems != null && i<lineItems.size();i++){
			rules.add(new AlwaysFiresRule(new ItemExtendedTotalAction(i)));
		}

		if (checkShipping){
			rules.add(new AlwaysFiresRule(new SupplierSubTotalAction()));
		}

		Vector couponLineItems =  cart.getCouponLineItems();
		// Coupon rules need the coupon SKUs collected first, because each coupon action refers to
		// its coupon by index in couponsList.
		if (cart.isRunRules()){
			if (couponLineItems != null){
				for (int i=0;i<couponLineItems.size();i++){
					PricingLineItem lineItem = ((PricingLineItem)couponLineItems.get(i));
					couponsList.add(lineItem.getSKU());
				}
			}

			if (couponsList != null && couponsList.size() > 0){
				allCouponItemRules = getCouponItemRules(skusList,couponsList,cartPricer, cart);
				rules.addAll(getPricingOrShippingCouponItemRules(allCouponItemRules,skusList,couponsList,cartPricer, cart, false));
			}
		}

		if (couponLineItems != null){
			for (int i=0;i<couponLineItems.size();i++){
				rules.add(new AlwaysFiresRule(new CouponItemExtendedTotalAction(i)));
			}
		}

		rules.add(new AlwaysFiresRule(new CartTotalAction()));

		if (cart.isRunRules()){
            allOrderRules = getOrderRules(cart);
            rules.addAll(getPricingOrShippingOrderRulesList(allOrderRules,cart,false));
		}

		rules.add(new AlwaysFiresRule(new CartPostOrderRulesTotalAction()));

		// Coupon order rules are built only when the cart has coupon line items. This call is also
		// what fills orderLevelCouponIndices for the final total action below.
		if (cart.isRunRules() && couponLineItems != null && couponLineItems.size() > 0){
			allCouponOrderRules = getCouponOrderRules(couponsList, cart);
			if (allCouponOrderRules !=  null){
				rules.addAll(getPricingOrShippingCouponOrderRules(allCouponOrderRules,couponsList, cart, false));
			}
		}

		// Receives the current orderLevelCouponIndices reference, which is still null if no coupon
		// order rules have been built on this instance.
		rules.add(new AlwaysFiresRule(new CouponCartFinalTotalAction(orderLevelCouponIndices)));

		if (cart.isRunRules() && checkShipping){
			rules.add(new AlwaysFiresRule(new SupplierSubTotalFinalAction()));
		}

		// The rule lists fetched above are reused so the shipping phase can rebuild the
		// shipping-category variants without querying again.
		if (checkShipping){
			ArrayList shippingRules = getRulesForShipping(cart, allItemRules, allOrderRules, 
				allCouponItemRules,allCouponOrderRules, skusList,featuresList,couponsList,cartPricer);
			rules.addAll(shippingRules);
		}
		return rules;
	}

	protected ArrayList getRulesForShipping(
		PricingCart cart,
		ArrayList allItemRules,
		ArrayList allOrderRules,
		ArrayList allCouponItemRules,
		ArrayList allCouponOrderRules,
		ArrayList skusList,
		ArrayList featuresList,
		ArrayList couponsList,
		ICartPricer cartPricer
		) throws Exception{
		// Returns an empty list when the cart has no line items, because the supplier iterator is
		// then null or empty.
		ArrayList rules = new ArrayList();
		int i = 0;
		Vector lineItems =  cart.getLineItems();
		Vector couponLineItems =  cart.getCouponLineItems();
                
		Iterator supplierIterator = getSupplierIterator(cart);
                
		if (supplierIterator != null && supplierIterator.hasNext()){
                
			// Per-item non-shippable and non-discountable shipping totals are computed once,
			// before the per-supplier loop that consumes them.
			if (lineItems != null){
				for (i=0;i<lineItems.size();i++){
					rules.add(new AlwaysFiresRule(new ItemNonShippableTotalAction(i)));
				}
			}

			if (lineItems != null){
				for (i=0;i<lineItems.size();i++){
					rules.add(new AlwaysFiresRule(new ItemShipNonDiscountableTotalAction(i)));
				}
			}

			// Each supplier gets the full shipping sequence, starting by selecting it as the
			// current supplier, so the actions that follow work on that supplier's share of the
			// cart.
			while (supplierIterator.hasNext()) {
				Long supplierID = (Long) supplierIterator.next();
          
				rules.add(new AlwaysFiresRule(new CartSetCurrentSupplierIndexAction(supplierID.toString())));

				rules.add(new AlwaysFiresRule(new SupplierShippableTotalAction()));

				// the display charge is only added when the supplier has no shipping charge set
				if (cart.getSupplierShippingCharge(supplierID) == null) {
					rules.add(new AlwaysFiresRule(new SupplierDisplayShipChargeAction()));
				}

				rules.add(new AlwaysFiresRule(new SupplierDisplayToItemShipChargeAction()));

				// With rules enabled, the shipping-category item rules, order rules and coupon
				// order rules are rebuilt for each supplier and placed between the base total and
				// the final ship charge.
				if (cart.isRunRules()){
					rules.add(new AlwaysFiresRule(new SupplierRuleBaseTotalAction()));
					if (lineItems != null){
						rules.addAll(getPricingOrShippingItemRulesList(allItemRules,skusList,featuresList,cart,true));
					}
					if (lineItems != null){
						rules.add(new AlwaysFiresRule(new SupplierApplyItemShipDiscountsAction()));
					}

					rules.add(new AlwaysFiresRule(new CartSplitShipByDiscountabilityAction()));
					rules.addAll(getPricingOrShippingOrderRulesList(allOrderRules,cart,true));
					rules.add(new AlwaysFiresRule(new SupplierPostOrderRulesShipChargeAction()));
					if (couponLineItems != null && couponLineItems.size() > 0){
						// Called once per supplier, this reallocates orderLevelCouponIndices each
						// time. The final discounted-ship action created next receives the array
						// from this pass.
						rules.addAll(getPricingOrShippingCouponOrderRules(allCouponOrderRules,couponsList, cart, true));
					}
					rules.add(new AlwaysFiresRule(new CouponFinalDiscountedShipChargeAction(orderLevelCouponIndices)));
				}
				rules.add(new AlwaysFiresRule(new SupplierFinalShipChargeAction()));
				
			}

			// Both aggregation actions run once after all suppliers, combining the per-supplier
			// charges into cart-level values.
			rules.add(new AlwaysFiresRule(new CartAggregatedDisplayShipChargeAction()));
		rules.add(new AlwaysFiresRule(new CartAggregatedShipChargeAction()));
		}
		
		return rules;
	}

	/**
	 * Returns the distinct supplier IDs in first-seen order, so suppliers 7, 3, 7 give 7 then 3.
	 * Returns null when the cart has no line items. The duplicate check is a linear search, so the
	 * cost grows with the square of the number of items.
	 */
	Iterator getSupplierIterator(PricingCart cart) {
		Vector lineItems = cart.getLineItems();
		if (lineItems == null) return null;
		Iterator lineIter = lineItems.iterator();
		ArrayList supplierIDs = new ArrayList();

		while(lineIter.hasNext()) {
			PricingLineItem li = (PricingLineItem)lineIter.next();
			Long supplierID = li.getSupplierID();
			if (supplierIDs.contains(supplierID)) {
				continue;
			} else {
				supplierIDs.add(supplierID);
			}
		}
		return supplierIDs.iterator();
	}
}
