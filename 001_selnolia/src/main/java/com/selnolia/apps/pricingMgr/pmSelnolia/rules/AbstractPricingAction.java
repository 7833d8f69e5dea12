/*
 * Prices line items from price line beans: it computes adjusted unit prices from a percent
 * discount plus an absolute difference, and compares prices through an IPriceCompare looked up
 * from OMWrapper. It also copies a price line's values onto a PricingLineItem.
 * copyCurrentPricingInfo and updatePrices both write the list price, discount, difference, filled
 * flag, auxiliary price lines and date range. copyCurrentPricingInfo also drops existing discounts
 * that do not belong to the new price line and raises a pricing event. Auxiliary price lines are
 * built only when the preference BusinessRule.C3_Pricing.enableAuxPrice is true; otherwise they
 * are cleared to null. Comparison failures are logged and reported as "not lower".
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.api.apps.pricingMgr.IPriceCompare;
import com.selnolia.api.apps.pricingMgr.PricingDiscount;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrHelper;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PricingEventProducer;
import com.selnolia.bean.simple.AuxPriceLineDataBean;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractPricingAction
{

    private static final Logger log = LogManager.getLogger( AbstractPricingAction.class );

    public AbstractPricingAction() {
    }

    /**
     * The discount is a percentage: price = list * (1 + discount * 0.01) + difference, with a
     * floor of 0. For example, list 50, discount -10 and difference 2 give 50 * 0.9 + 2 = 47. A
     * null discount or difference counts as 0, but the unit list price must be non-null.
     */
    protected double getPrimaryUnitPrice( PriceLineOnlyBean priceLine )
    {
	double discount = ( null == priceLine.getDiscount() ) ? 0 : priceLine.getDiscount().doubleValue();
	double diff = (null == priceLine.getPriceDifference() ) ? 0 : priceLine.getPriceDifference().doubleValue();
	
	double unitPrice = ( priceLine.getUnitListPrice().doubleValue() * ( 1 + ( discount * 0.01 ) ) ) + diff;
	if ( unitPrice < 0 )
	    unitPrice = 0;
	return unitPrice;
    }
  
    /**
     * Uses the same formula as getPrimaryUnitPrice, but the base is the line item's current unit
     * price rather than the price line's list price. For example, unit 20, discount 0 and
     * difference -25 give -5, which is clamped to 0.
     */
    protected double getConditionalUnitPrice( PriceLineOnlyBean priceLine, PricingLineItem lineItem )
    {
        double discount = ( null == priceLine.getDiscount() ) ? 0 : priceLine.getDiscount().doubleValue();
        double diff = (null == priceLine.getPriceDifference() ) ? 0 : priceLine.getPriceDifference().doubleValue();
	
	double unitPrice = ( lineItem.getUnitPrice() * ( 1 + ( discount * 0.01 ) ) ) + diff;
	if ( unitPrice < 0 )
	    unitPrice = 0;
	return unitPrice;
    }

    protected double getUnitPrice( PriceLineOnlyBean priceLine, PricingLineItem lineItem )
    {
	return 0;
    }
        
    /**
     * Returns true only when comparePrices returns exactly 1. Any other result returns false, as
     * do a null price line, a null unit list price, or a failure to obtain the comparer or
     * compare. A fresh comparer is fetched from OMWrapper on every call.
     */
    protected boolean isLowerPrice( PricingLineItem lineItem, PriceLineOnlyBean priceLine )
    {
	IPriceCompare comp = null;
	if ( null != priceLine && (priceLine.getUnitListPrice() != null) )
	{
	    try
	    {
		comp = (IPriceCompare)OMWrapper.getObject( IPriceCompare.class );
		int result = comp.comparePrices( lineItem, priceLine );
		if ( result != 1 )
		    return false;
		return true;
	    }
	    catch ( ObjMgrException oe )
	    {
		log.error( "ObjMgrException encountered while trying to instantiate IPriceCompare." );
		return false;
	    }
	    catch ( PricingEngineException pe )
	    {
		log.error( "PricingEngineException encountered while using IPriceCompare.comparePrices." );
		return false;
	    }
	}
	return false;
    }

    /**
     * Follows the same rule as the price-line overload: true only when comparePricingLineItems
     * returns 1, and false with a logged error on any lookup or comparison failure.
     */
    protected boolean isLowerPrice( PricingLineItem lineItem, PricingLineItem lineItem2 )
    {
	IPriceCompare comp = null;
	try
	{
	    comp = (IPriceCompare)OMWrapper.getObject( IPriceCompare.class );
	    int result = comp.comparePricingLineItems( lineItem, lineItem2 );
	    if ( result != 1 )
		return false;
	    return true;
	}
	catch ( ObjMgrException oe )
	{
	    log.error( "ObjMgrException encountered while trying to instantiate IPriceCompare." );
	    return false;
	}
	catch ( PricingEngineException pe )
	{
	    log.error( "PricingEngineException encountered while using IPriceCompare.comparePricingLineItems." );
	    return false;
	}
    }

    protected void copyCurrentPricingInfo( PriceLineDataBean priceLine, PricingLineItem lineItem ) throws PricingEngineException
    {	
	log.debug( "Copying pricing info for the SKU " + lineItem.getSKU() + " from price line key " + priceLine.getPriceListLineKey() );
	
	// A null list price leaves the item's existing list price in place, whereas a null discount or
	// difference resets it to 0.
	if ( priceLine.getUnitListPrice() != null )
	    lineItem.setListPrice( priceLine.getUnitListPrice() );

	if ( priceLine.getDiscount() != null )
	    lineItem.setDiscount( priceLine.getDiscount() );
	else
	    lineItem.setDiscount( 0.00 );
    
	if ( priceLine.getPriceDifference() != null )
	    lineItem.setDifference( priceLine.getPriceDifference() );
	else
	    lineItem.setDifference( 0.00 );

	lineItem.setFilledFlag( true );

	// The preference defaults to false, so auxiliary price lines are cleared unless the preference
	// is switched on.
	if ( LegacyPreferences.getBoolean( "BusinessRule.C3_Pricing.enableAuxPrice", false) )
	{
	    Iterator auxIter = priceLine.getAuxPriceLineDataIterator();
		AuxPriceLineListBean auxBeans = constructAuxPriceLineList( auxIter );
		lineItem.setAuxPriceLines( auxBeans );
	}
	else
	{
	    lineItem.setAuxPriceLines( null );
	}
	    
	lineItem.setStartDate( priceLine.getStartDate() );
	lineItem.setEndDate( priceLine.getEndDate() );
	    
	Timestamp newStartDate = priceLine.getStartDate();
	Timestamp newEndDate = priceLine.getEndDate();
	Long newSupplierID = priceLine.getSupplierID();
	Long newPriceListKey = priceLine.getPriceListKey();
	// Removes every discount whose start date, end date, supplier ID or price list key differs
	// from the new price line. The i-- after each removal re-checks the element that shifted into
	// slot i. For example, with [A mismatched, B matching], i=0 removes A, B moves to 0, i goes to
	// -1 and then 0, and B is checked and kept. The new line's dates, supplier ID and key must be
	// non-null, because equals is called on them.
	Vector currentDiscounts = lineItem.getDiscounts();
	for ( int i=0; i < currentDiscounts.size(); i++ )
	{
	    PricingDiscount nextDiscount = ( PricingDiscount ) currentDiscounts.get( i );
		if ( ( !newStartDate.equals( nextDiscount.getStartDate() ) )
			|| ( !newEndDate.equals( nextDiscount.getEndDate() ) )
			|| ( !newSupplierID.equals( nextDiscount.getSupplierID() ) )
			|| ( !newPriceListKey.equals( nextDiscount.getPriceListKey() ) ) )
	    {
		currentDiscounts.remove( i );
		i--;
	    }
	}

	// Raises an event of type 7 with the price line and item. It runs after the item has been
	// updated, so an ICCException, rethrown as PricingEngineException, leaves those updates in
	// place.
	try
	{
	    PricingEventProducer eventProd = new PricingEventProducer();
	    eventProd.createEvent( 7, priceLine, lineItem );
	}
	catch ( ICCException icce )
	{
	    throw new PricingEngineException( icce );
	}
    }

    /**
     * Writes the same price, discount, difference, aux-line and date fields as
     * copyCurrentPricingInfo. It leaves the item's existing discounts untouched, raises no event
     * and throws no checked exception.
     */
    protected void updatePrices( PriceLineDataBean priceLine, PricingLineItem lineItem )
    {
	log.debug( "Updating primary pricing ingo for the SKU SKU from price line key KEY" );

	if ( priceLine.getUnitListPrice() != null )
	    lineItem.setListPrice( priceLine.getUnitListPrice() );

	if ( priceLine.getDiscount() != null )
	    lineItem.setDiscount( priceLine.getDiscount() );
	else
	    lineItem.setDiscount( 0.00 );

	if ( priceLine.getPriceDifference() != null )
	    lineItem.setDifference( priceLine.getPriceDifference() );
	else
	    lineItem.setDifference( 0.00 );

	lineItem.setFilledFlag( true );
    
	if ( LegacyPreferences.getBoolean( "BusinessRule.C3_Pricing.enableAuxPrice", false ) )
	{
	    Iterator auxIter = priceLine.getAuxPriceLineDataIterator();
		AuxPriceLineListBean auxBeans = constructAuxPriceLineList( auxIter );
		lineItem.setAuxPriceLines( auxBeans );
	}
	else
	{
	    lineItem.setAuxPriceLines( null );
	}

	lineItem.setStartDate( priceLine.getStartDate() );
	lineItem.setEndDate( priceLine.getEndDate() );
    }

    /**
     * Returns null rather than an empty list for an empty iterator, so the line item then holds
     * null aux lines. Each element is converted with PricingMgrHelper. If any conversion fails,
     * the whole result is null and the elements already added are discarded. Failing to obtain the
     * list bean also yields null.
     */
    protected AuxPriceLineListBean constructAuxPriceLineList( Iterator auxListIterator )
    {
	if ( !auxListIterator.hasNext() )
	    return null;

	try
	{
	    AuxPriceLineListBean auxBeans = null;
	    auxBeans = ( AuxPriceLineListBean ) OMWrapper.getObject( AuxPriceLineListBean.class );
	    PricingMgrHelper pHelper = new PricingMgrHelper();
	    while ( auxListIterator.hasNext() )
	    {
		try
		{
		    AuxPriceLineDataBean inBean = ( AuxPriceLineDataBean ) auxListIterator.next();
		    auxBeans.add( pHelper.convertAuxPriceLineDataBeanToAuxPriceLineBean( inBean ) );
		}
		catch ( DataServicesException de )
		{
		    log.error( "ObjMgrException encountered while constructing the auxiliary prices list." );
		    return null;
		}
	    }
	    return auxBeans;
	}
	catch ( ICCException oe )
	{
	    log.error( "ICCException encountered while trying to construct AuxPriceLineListBean." );
	    return null;
	}
    }
}
