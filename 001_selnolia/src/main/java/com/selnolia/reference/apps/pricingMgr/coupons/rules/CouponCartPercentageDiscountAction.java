/*
 * Applies a percentage coupon discount to the whole cart inside the rules engine, using the
 * exclusivity checks the flat coupon action uses. perform copies the coupon line's ID onto the
 * cart and reads the cart-level isCuponDiscounted and isExclusiveDiscounted flags. It then either
 * records a localized error, or it computes the discount from the cart's postOrderLevelRulesTotal,
 * marks the cart as coupon-discounted, stores the coupon ID in DiscountedCoupon and adds a line
 * item discount entry. Coupon actions that run earlier set the flags that can reject later ones.
 */
package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.CartPercentageDiscountAction;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouponCartPercentageDiscountAction extends CartPercentageDiscountAction {
	private static final Logger LOG = LogManager.getLogger(CouponCartPercentageDiscountAction.class);

	protected boolean m_isExclusive = false;
    protected String m_targetItemName = "cart";
    
    /**
     * percentage goes to the parent constructor. cartIndex only names the coupon line, so 1 gives
     * "couponLine[1]". Unlike the flat coupon action, cartIndex is not passed up to the parent.
     */
    public CouponCartPercentageDiscountAction(int cartIndex, double percentage, boolean isExclusive) {
        super(percentage);
        m_itemName = "couponLine["+cartIndex+"]";
        m_isExclusive = isExclusive;
    }
	public void perform(IState state) {
		if(LOG.isDebugEnabled()) 
		{
			LOG.debug("Dumping state before adding a line item discount entry in CouponCartPercentageDiscountAction.perform method");
			state.dumpState();
		}
		IStateEntry couponIDEntry = getString(state, m_itemName, "couponID");
		String couponID = couponIDEntry.getProperty().getValue().toString();
		IStateEntry tempCouponIDEntry = getString(state, "cart","couponID");
		tempCouponIDEntry.getProperty().setValue(couponID);
		IStateEntry isCuponDiscountedEntry =  getInteger(state, m_targetItemName, "isCuponDiscounted");
		IStateEntry isExclusiveDiscountedEntry =  getInteger(state, m_targetItemName, "isExclusiveDiscounted");
		// A flag counts as set when its Integer value is above zero. A value that is not an
		// Integer fails the cast.
		boolean isCuponDiscounted = ((Integer)isCuponDiscountedEntry.getProperty().getValue()).intValue() > 0;
		boolean isExclusiveDiscounted = ((Integer)isExclusiveDiscountedEntry.getProperty().getValue()).intValue() > 0;
		IStateEntry discountEntryCoupon = getString(state, m_targetItemName, "DiscountedCoupon");
		String discountedCoupon = (String) discountEntryCoupon.getProperty().getValue();
		// An exclusive coupon is refused once any coupon has discounted the cart. The message
		// names the coupon recorded in DiscountedCoupon.
		if (m_isExclusive && isCuponDiscounted) 
		{			
			ResourceBundle r = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");
			MessageFormat form = new MessageFormat(r.getString("CMGT_E_EXCLUSIVE_COUPON_CART"));			
			Object[] formatObject = new Object[]{ discountedCoupon };
			String errorMessage = form.format(formatObject);
			addErrorEntry(state,couponID,errorMessage);
		} 
		else if (isExclusiveDiscounted) 
		{			
			// Reached when an exclusive coupon already applied. From then on every later coupon is
			// refused, exclusive or not.
			ResourceBundle r = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");
			MessageFormat form = new MessageFormat(r.getString("CMGT_E_EXCLUSIVE_COUPON_ALREADY_CART"));			
			Object[] formatObject = new Object[]{ discountedCoupon };
			String errorMessage = form.format(formatObject);
			addErrorEntry(state, couponID, errorMessage);
		} 
		else 
		{
			IStateEntry couponSkuEntry = getString(state, m_itemName, "sku");
			couponSkuEntry.getProperty().setValue("cart");							
			IStateEntry totalEntry = getNumeric(state, "cart", "postOrderLevelRulesTotal");
			double total = totalEntry.getProperty().doubleValue();
			// m_percentage is used as a plain multiplier. For example, a total of 200.0 with
			// m_percentage 0.1 and one application gives 20.0.
			double discountToGive = total * m_percentage * getTimesToApply();
			IStateEntry discountEntry =  getNumeric(state, "discount");
			// Unlike the flat coupon action, this overwrites the discount entry instead of adding
			// to it.
			discountEntry.getProperty().setValue(new Double(discountToGive));
			isCuponDiscountedEntry.getProperty().setValue(new Integer(1));
			
			discountEntryCoupon.getProperty().setValue(couponID);
			if (m_isExclusive)
				isExclusiveDiscountedEntry.getProperty().setValue(new Integer(1));			
			addLineItemDiscountEntry(state, true, discountToGive, 1);
			// The cart's couponID is cleared only on success. On either error path it still holds
			// this coupon's ID.
			tempCouponIDEntry.getProperty().setValue("");
			if(LOG.isDebugEnabled()) 
			{
				LOG.debug("Dumping state after adding a line item discount entry in CouponCartPercentageDiscountAction.perform method");
				state.dumpState();
			}
		}
	}
}
