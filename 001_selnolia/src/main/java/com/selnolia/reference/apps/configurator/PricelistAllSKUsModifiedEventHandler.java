package com.selnolia.reference.apps.configurator;

import com.selnolia.api.apps.configurator.PricingCacheFactory;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PriceListHeaderBean;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This abstract class handles AllPricelinesModifiedEvents or PricelistAssignAllEvents 
 * and causes the appropriate entries in the configurator's pricing cache to be
 * invalidated as a result of the event.
 *
 */
public abstract class PricelistAllSKUsModifiedEventHandler implements EventConsumer 
{

    private static final Logger LOG = LogManager.getLogger(PricelistAllSKUsModifiedEventHandler.class);

    protected IPriceList pricelistAPI = null;
    protected PriceListHeaderBean pricelistBean = null;
    
    public static final int MAX_SKUS_FOR_HANDLING_SEPARATELY = 100;
    /**
     * Handles the event.  This abstract method must be implemented by subclasses.
     * 
     * @param   event specific event subtype
     */
    public abstract boolean handleEvent(SelnoliaEvent event);
 
    /**
     * Manage the configurator pricing cache.  If the number of SKUs assigned to
     * this price list does not exceed MAX_SKUS_FOR_HANDLING_SEPARATELY, the cache
     * entries are invalidated per SKU; otherwise all entries for the price list
     * currency are invalidated.
     *
     */
    protected void managePricingCache()
    {
    	try 
        {
    		pricelistAPI = (IPriceList) OMWrapper.getObject(IPriceList.class);
    		    
    		if (getLogger().isInfoEnabled())
    		{
    		    logEventHandling();
    		}
    		
    		int skuCount = 0;
    		if (getPricelistBean() != null)
    		{
            	skuCount = pricelistAPI.getSKUCount(getPricelistBean().getPriceListKey());
    		}
            
        	if (skuCount <= MAX_SKUS_FOR_HANDLING_SEPARATELY)
        	{
            	// sku count is modest,
            	// handle separately by sku/currency key combination
        		invalidateSKUsForPricelistCurrency();
            }	
        	else
        	{
            	// otherwise, the search becomes relatively inefficient.  
            	// Just purge the whole cache by currency
        		invalidateAllForPricelistCurrency();
            }
    		
        } 
        catch (Exception e)
        {
            getLogger().error(e.getMessage(), e);
        }
    }
    
    /**
     * Invalidates cache entries for the SKUs contained in the modified pricelist
     */
    protected void invalidateSKUsForPricelistCurrency() 
    {      		
    	try {
    		ArrayList skus = pricelistAPI.getSKUList(getPricelistBean().getPriceListKey());
    		
            String currency = getPricelistBean().getCurrencyCode();
        
            Iterator skuIter = skus.listIterator();
            while (skuIter.hasNext()) 
            {
                String nextSku = (String) skuIter.next();
                PricingCacheFactory.invalidateSKUEntries(currency, nextSku);
            }
        } 
    	catch (ICCException e) 
        {
    	    getLogger().error(e.getMessage(), e);
        }
    }
    

    /**
     * Invalidates cache entries for all pricelists with the same currency
     */
    protected void invalidateAllForPricelistCurrency() 
    {      		
    	try {
            String currency = getPricelistBean().getCurrencyCode();            
            PricingCacheFactory.invalidateEntries(currency);
        } 
        catch (Exception e) 
        {
            getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Logs information about the event being handled; called only
     * when info logging is enabled.
     *
     */
    protected abstract void logEventHandling();

    protected void setPricelistBean(PriceListHeaderBean bean)
    {
        pricelistBean = bean;
    }
    
    protected PriceListHeaderBean getPricelistBean()
    {
        return pricelistBean;
    }
    
    protected Logger getLogger() 
    {
        return LOG;
    }
}
