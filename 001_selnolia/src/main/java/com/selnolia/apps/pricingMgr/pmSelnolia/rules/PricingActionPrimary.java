/*
 * Makes a price line the item's primary price. perform hands the action data to
 * copyCurrentPricingInfo, which overwrites list price, discount, difference, aux lines and dates.
 * It also drops discounts that belong to other price lines and raises a pricing event. Action data
 * must be set through either setActionData overload before perform.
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

public class PricingActionPrimary extends AbstractPricingAction implements IPricingAction
{
    private static final Logger LOG = LogManager.getLogger(PricingActionPrimary.class);
    
    private PriceLineDataBean actionData;

    public PricingActionPrimary()
    {
    }

    /**
     * A conversion failure is only logged, leaving the earlier action data, or null, for perform
     * to use.
     */
    public void setActionData( PriceLineOnlyBean actionData )
    {
	try
	{
	    PricingMgrHelper pHelper = new PricingMgrHelper();
	    setActionData( pHelper.convertPriceLineOnlyBeanToPriceLineDataBean( actionData ) );
	}
	catch ( ICCException e )
	{
	    LOG.error("ICCException occurred while setting the action data in PricingActionPrimary:");
	    LOG.error( e.getMessage() );
	}
    }

    /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingAction#setActionData(com.selnolia.bean.simple.PriceLineDataBean)
     */
    public void setActionData(PriceLineDataBean actionData)
    {
	this.actionData = actionData;
    }

    /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingAction#perform(com.selnolia.api.apps.pricingMgr.PricingLineItem)
     */
    public void perform( PricingLineItem lineItem ) throws PricingEngineException
    {
	// A failure raising the pricing event surfaces here as PricingEngineException, after the line
	// item has already been updated.
	copyCurrentPricingInfo( actionData, lineItem );
    }
}
