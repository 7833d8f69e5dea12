/*
 * Matches quantity tiers. An item matches when the condition data's SKU equals the item's SKU,
 * ignoring case, and the item quantity lies in the inclusive range from the rule variable to the
 * second rule variable. The data is held in this class's own field. A failed conversion clears it,
 * so evaluate then returns false.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PricingConditionTiered extends AbstractPricingCondition
{
    private static final Logger LOG = LogManager.getLogger(PricingConditionTiered.class);
    
    PriceLineDataBean conditionData = null;

    public PricingConditionTiered()
    {
    }
	
     /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.AbstractPricingCondition#setConditionData(com.selnolia.bean.simple.PriceLineOnlyBean)
     */
    @Override
	public void setConditionData( PriceLineOnlyBean conditionData )
    {
	try
	{
	    PricingMgrHelper pHelper = new PricingMgrHelper();
	    setConditionData( pHelper.convertPriceLineOnlyBeanToPriceLineDataBean( conditionData ) );
	}
	catch ( ICCException e )
	{
	    LOG.error("ICCException occurred while setting the condition data in PricingConditionTiered:");
	    LOG.error( e.getMessage() );
	    this.conditionData = null;
	}
    }

	public void setConditionData(PriceLineDataBean conditionData)
	{
		this.conditionData = conditionData;
	}

	@Override
	public boolean evaluate( PricingLineItem state ) throws PricingEngineException
	{
            // The null check must come first, because matchSKU and matchQuantity both dereference
            // conditionData without checking; && stops evaluation before they run.
            if ( conditionData != null && matchSKU( state ) && matchQuantity( state ) )
                return true;
            else
                return false;
	}
   
        protected boolean matchSKU( PricingLineItem state )
        {
            String sku = conditionData.getSKU();
            if ( sku != null && sku.equalsIgnoreCase( state.getSKU() ) )
                return true;
            else
                return false;
        }
    
        /**
         * A missing lower bound defaults to 1 and a missing upper bound to Long.MAX_VALUE. For
         * example, rule variable 10 with no second variable matches a quantity of 25. A quantity
         * of 0 with neither bound set fails, because 0 < 1.
         */
        protected boolean matchQuantity( PricingLineItem state )
        {            
            long qty = state.getQuantity();
            Long val = conditionData.getRuleVariable();
            long lowVal = 1;
            if (val != null)
                lowVal = val;
            val = conditionData.getSecondRuleVariable();
            long hiVal = Long.MAX_VALUE;
            if (val != null)
                hiVal = val;
            
            return matchNumberRange(qty, lowVal, hiVal);
        }    
}
