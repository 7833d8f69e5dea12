/*
 * Adds a discount to a line item rather than overwriting its price. The percent comes from the
 * action data's discount and the absolute amount from its price difference. The discount is tagged
 * with the price list key, supplier ID and date range of the price line. copyCurrentPricingInfo
 * compares exactly those four tags when it prunes discounts, so a later primary price keeps this
 * discount only if both came from a matching price line.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.apps.pricingMgr.PricingDiscount;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;

import java.math.BigDecimal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>PricingActionDiscount.java</p>
 *
 * PricingActionDiscount is an IPricingAction that applies it's action data as a pricing discount. The action data
 * instance should be a an instance of PriceLineDataBean.
 *
 */
public class PricingActionDiscount extends AbstractPricingAction implements IPricingAction
{
    private static final Logger LOG = LogManager.getLogger(PricingActionDiscount.class);
    
    PriceLineDataBean actionData = null;

    public PricingActionDiscount()
    {
    }

    /**
     * On a conversion failure this only logs, so the previously set action data, or null, stays in
     * use.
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
	    LOG.error("ICCException occurred while setting the action data in PricingActionDiscount:");
	    LOG.error( e.getMessage() );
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
	// Null discount or difference values count as 0. When both are 0 the method returns early, so
	// no zero discount entry is added. For example, discount -5 with a null difference adds
	// PricingDiscount(-5, 0). Action data must be set before perform is called.
	BigDecimal bd = actionData.getDiscount();
	double pct = ( bd == null ) ? 0 : bd.doubleValue();
	bd = actionData.getPriceDifference();
	double abs = ( bd == null ) ? 0 : bd.doubleValue();
	
	if ( ( pct == 0 ) && ( abs == 0 ) )
	{
	    return;
	}

	PricingDiscount discount = new PricingDiscount( pct, abs );
	discount.setPriceListKey( actionData.getPriceListKey() );
	discount.setSupplierID( actionData.getSupplierID() );
	discount.setStartDate( actionData.getStartDate() );
	discount.setEndDate( actionData.getEndDate() );

	lineItem.addDiscount( discount );
    }
}
