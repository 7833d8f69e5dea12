/*
 * Applies a tiered price line to an item. perform passes the action data to updatePrices, which
 * overwrites list price, discount, difference, aux lines and dates. Unlike the primary action, it
 * keeps the item's existing discounts and raises no event.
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
 * <p>PricingActionTiered.java</p>
 *
 * PricingActionTiered is an IPricingAction that applies it's action data as a pricing action. The action data
 * instance should be a an instance of PriceLineDataBean.
 *
 */
public class PricingActionTiered extends AbstractPricingAction implements IPricingAction
{
    private static final Logger LOG = LogManager.getLogger(PricingActionTiered.class);
    
    private PriceLineDataBean actionData;

    public PricingActionTiered()
    {
    }

    /**
     * Unlike the other actions, a conversion failure here clears the stored data and throws
     * IllegalArgumentException wrapping the cause. The failure therefore reaches the caller
     * instead of leaving earlier data in place.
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
	    LOG.error("ICCException occurred while setting the action data in PricingActionTiered:");
	    LOG.error( e.getMessage() );
	    this.actionData = null;
	    throw new IllegalArgumentException( "Unable to set the action data in PricingActionTiered", e );
	}
    }

    /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingAction#setActionData(com.selnolia.bean.simple.PriceLineDataBean)
     */
    public void setActionData( PriceLineDataBean actionData )
    {
	this.actionData = actionData;
    }

    /* (non-Javadoc)
     * @see com.selnolia.apps.pricingMgr.pmSelnolia.rules.IPricingAction#perform(com.selnolia.api.apps.pricingMgr.PricingLineItem)
     */
    public void perform( PricingLineItem lineItem ) throws PricingEngineException
    {
	// updatePrices throws no checked exception, so nothing declared by this throws clause comes
	// from this call.
	updatePrices( actionData, lineItem );
    }
}
