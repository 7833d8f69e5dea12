/*
 * Applies a fixed-amount coupon discount to the whole cart inside the rules engine. The
 * constructor ties the action to one coupon line. perform copies that coupon's ID onto the cart
 * and checks the cart-level flags isCuponDiscounted and isExclusiveDiscounted. It then either
 * records a localized error for the coupon, or it adds the amount to the running discount, marks
 * the cart as coupon-discounted, stores the coupon ID in DiscountedCoupon and adds a line item
 * discount entry. The flags one coupon sets are what block the next, so the order in which coupon
 * actions run decides which exclusive coupon wins.
 */
package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.BasePricingAction;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouponCartFlatDiscountAction extends BasePricingAction 
{
	private static final Logger LOG = LogManager.getLogger(CouponCartFlatDiscountAction.class);

	protected boolean m_isExclusive = false;
    protected String m_targetItemName = "cart";
	protected double m_amount = 0.0;

    /**
     * cartIndex selects the coupon line, so 3 gives "couponLine[3]". It is also passed to the
     * parent constructor.
     */
    public CouponCartFlatDiscountAction(int cartIndex, double amount, boolean isExclusive) 
    {
		super(cartIndex);
		m_itemName = "couponLine["+ cartIndex +"]";	        
		m_isExclusive = isExclusive;
		m_amount = amount;
	}
    
	public void perform(IState state) {
		if(LOG.isDebugEnabled()) 
		{
			LOG.debug("Dumping state before adding a line item discount entry in CouponCartFlatDiscountAction.perform method");
			state.dumpState();
		}
		IStateEntry couponIDEntry = getString(state, m_itemName, "couponID");
		String couponID = couponIDEntry.getProperty().getValue().toString();		
		IStateEntry tempCouponIDEntry = getString(state, "cart","couponID");
		tempCouponIDEntry.getProperty().setValue(couponID);
		
        IStateEntry discountEntry =  getNumeric(state, "discount");		
        IStateEntry isCuponDiscountedEntry =  getInteger(state, m_targetItemName, "isCuponDiscounted");
        IStateEntry isExclusiveDiscountedEntry =  getInteger(state, m_targetItemName, "isExclusiveDiscounted");
		// A flag counts as set when its Integer value is above zero. A value that is not an
		// Integer fails the cast.
		boolean isCuponDiscounted = ((Integer)isCuponDiscountedEntry.getProperty().getValue()).intValue() > 0;
		boolean isExclusiveDiscounted = ((Integer)isExclusiveDiscountedEntry.getProperty().getValue()).intValue() > 0;
		IStateEntry discountEntryCoupon = getString(state, m_targetItemName, "DiscountedCoupon");
		String discountedCoupon = (String) discountEntryCoupon.getProperty().getValue();
		// An exclusive coupon is rejected if any coupon has already discounted the cart. The
		// message is filled with the ID stored in DiscountedCoupon.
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
			// Reached when this coupon is not blocked as exclusive but an exclusive coupon was
			// already applied to the cart. In that case no further coupon can discount it.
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
        		IProperty prop = discountEntry.getProperty();							
			double v = prop.doubleValue();
			// The amount is added to the existing discount rather than replacing it. For example,
			// amount 5.0 with getTimesToApply of 2 on an existing discount of 3.0 gives 13.0.
			prop.setValue(new Double((m_amount * getTimesToApply()) + v));
			isCuponDiscountedEntry.getProperty().setValue(new Integer(1));
			discountEntryCoupon.getProperty().setValue(couponID);
			if (m_isExclusive)
				isExclusiveDiscountedEntry.getProperty().setValue(new Integer(1));
			
			
			addLineItemDiscountEntry(state, true, m_amount * getTimesToApply(), 1);
			// The cart's couponID is cleared only on success. On either error path it keeps this
			// coupon's ID.
			tempCouponIDEntry.getProperty().setValue("");
			if(LOG.isDebugEnabled()) 
			{
				LOG.debug("Dumping state after adding a line item discount entry in CouponCartFlatDiscountAction.perform method");
				state.dumpState();
			}
		}		
	}
}
