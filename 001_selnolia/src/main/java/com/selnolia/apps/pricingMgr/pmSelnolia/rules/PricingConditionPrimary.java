/*
 * Matches a line item by SKU alone, ignoring case, against this class's own condition data. That
 * data lives in a conditionData field that hides the base class's private one. Both setter
 * overloads are overridden so that evaluate reads whatever was last set.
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

/**
 * <p>PricingConditionPrimary.java</p>
 *
 * PricingConditionPrimary is an IPricingCondition implementation. The evaluate method returns true if the PriceLineDataBean
 * item SKU matches the state SKU. The condition data instance should be a an instance of PriceLineDataBean.
 *
 */
public class PricingConditionPrimary extends AbstractPricingCondition
{
    private static final Logger LOG = LogManager.getLogger(PricingConditionPrimary.class);

    PriceLineDataBean conditionData = null;

    public PricingConditionPrimary()
    {	
    }
	
    /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.AbstractPricingCondition#setConditionData(com.selnolia.bean.simple.PriceLineOnlyBean)
     */
    @Override
    public void setConditionData( PriceLineOnlyBean conditionData )
    {
	// Clearing the data on a conversion failure makes evaluate return false, instead of matching
	// against previously set data.
	try
	{
	    PricingMgrHelper pHelper = new PricingMgrHelper();
	    setConditionData( pHelper.convertPriceLineOnlyBeanToPriceLineDataBean( conditionData ) );
	}
	catch ( ICCException e )
	{
	    LOG.error("ICCException occurred while setting the condition data in PricingConditionPrimary:");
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
	return matchSKU( conditionData, state );
    }
    
    /**
     * Returns false for null condition data or a null SKU, so a condition with no SKU never
     * matches. For example, "Sku-1" matches an item SKU of "SKU-1".
     */
    protected boolean matchSKU( PriceLineDataBean conditionData, PricingLineItem state )
    {
	String sku = conditionData == null ? null : conditionData.getSKU();
	if ( sku != null && sku.equalsIgnoreCase( state.getSKU() ) )
	    return true;
	else
	    return false;
    }
    
}
