/*
 * Turns a coupon line's discount into negative totals. perform reads the discount and isNonTaxable
 * values and stores the negated discount as extendedPrice. It puts that same amount into either
 * taxableAmount or nonTaxableAmount and zeroes the other. Each value is written by replacing the
 * entry's property with a new RuleEngineProperty rather than updating the existing property.
 */
package com.selnolia.reference.apps.pricingMgr.coupons.rules;

import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;
import com.selnolia.reference.apps.pricingMgr.cartpricer.rules.ItemExtendedTotalAction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CouponItemExtendedTotalAction extends ItemExtendedTotalAction 
{
	private static final Logger LOG = LogManager.getLogger(CouponItemExtendedTotalAction.class);

	public CouponItemExtendedTotalAction(int item) 
	{
       super(item);
       // m_itemName becomes "couponLine[n]", built from m_item. This replaces whatever name the
       // parent constructor set.
       m_itemName = "couponLine["+m_item+"]";
    }    
    // Sets the extendedPrice to 0 minus the discount applied
   public void perform(IState state) 
   {
   	  if(LOG.isDebugEnabled())
   	  {
		LOG.debug("Dumping state before adding a line item discount entry in CouponCartPercentageDiscountAction.perform method");
		state.dumpState();
	  }
	  IStateEntry discountEntry = getNumeric(state, "discount");
	  IStateEntry extendedPriceEntry = getNumeric(state, "extendedPrice");	  	  
	  double discount = discountEntry.getProperty().doubleValue();
	  // For example, a discount of 15.0 gives an extendedPrice of -15.0.
	  double extendedPrice = -discount;
	  IStateEntry isNonTaxableEntry = getNumeric(state,"isNonTaxable");
	  double isNonTaxable = isNonTaxableEntry.getProperty().doubleValue();      	    
	  IStateEntry nonTaxableAmountEntry = getNumeric(state,"nonTaxableAmount");
	  IStateEntry taxableAmountEntry = getNumeric(state,"taxableAmount");
	  extendedPriceEntry.setProperty(new RuleEngineProperty("extendedPrice", new Double(extendedPrice), 1));
	  // Any isNonTaxable value below 1, such as 0, counts as taxable. So with discount 15.0 and
	  // isNonTaxable 0, the line gets taxableAmount -15.0 and nonTaxableAmount 0.
	  if(isNonTaxable < 1) 
	  {//Change the taxable amount and then zero out the nonTaxableAmount
		taxableAmountEntry.setProperty(new RuleEngineProperty("taxableAmount", new Double(extendedPrice), 1));
		nonTaxableAmountEntry.setProperty(new RuleEngineProperty("nonTaxableAmount", new Double(0), 1));
	  } 
	  else 
	  {//Change the nonTaxableAmount and then zero out the taxableAmount
	    taxableAmountEntry.setProperty(new RuleEngineProperty("taxableAmount", new Double(0), 1));
		nonTaxableAmountEntry.setProperty(new RuleEngineProperty("nonTaxableAmount", new Double(extendedPrice), 1));	        
	  }	
	  if(LOG.isDebugEnabled())
   	  {
		LOG.debug("Dumping state after adding a line item discount entry in CouponCartPercentageDiscountAction.perform method");
		state.dumpState();
	  }	        
   }

}
