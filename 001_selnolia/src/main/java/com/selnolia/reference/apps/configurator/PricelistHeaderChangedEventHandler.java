/*
 * Invalidates configurator pricing cache entries when a price list header changes, covering the
 * new currency and, if it differs, the old one as well. managePricingCache invalidates per SKU
 * when the list has at most MAX_SKUS_FOR_HANDLING_SEPARATELY SKUs, and purges by whole currency
 * otherwise. handleEvent and the helpers share the cacheUpdateFailed flag: it is cleared before
 * each event and set by any caught failure. Its negation becomes the return value, so a failed
 * update returns false, while an unknown event returns true.
 */
package com.selnolia.reference.apps.configurator;

import com.selnolia.api.apps.configurator.PricingCacheFactory;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistHeaderChangedEvent;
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
 * This class handles PricelistHeaderChangedEvent events and causes the
 * appropriate entries in the configurator's pricing cache to be
 * invalidated as a result of the events.
 *
 */
public class PricelistHeaderChangedEventHandler implements EventConsumer 
{

    private static final Logger LOG = LogManager.getLogger(PricelistHeaderChangedEventHandler.class);

    protected IPriceList pricelistAPI = null;
    protected PriceListHeaderBean changedPricelistBean = null;
    protected PriceListHeaderBean oldPricelistBean = null;

    /**
     * The limit is inclusive: exactly 100 SKUs are still invalidated one by one, while 101 trigger
     * the per-currency purge.
     */
    public static final int MAX_SKUS_FOR_HANDLING_SEPARATELY = 100;

    /**
     * Describes only the event currently being handled.
     */
    private boolean cacheUpdateFailed = false;

    public boolean handleEvent(SelnoliaEvent event)
    {
        boolean bReturnValue = true;
        if (event instanceof PricelistHeaderChangedEvent)
        {
            // Without this reset, one earlier failure would make every later event report false.
            cacheUpdateFailed = false;
            managePricingCache((PricelistHeaderChangedEvent) event);
            bReturnValue = !cacheUpdateFailed;
        }
        else
        {
            LOG.error("PricelistHeaderChangedEventHandler: unknown event received.");
        }
        
        return bReturnValue;
    }

    protected void managePricingCache(PricelistHeaderChangedEvent event)
    {
    	try 
        {
    		changedPricelistBean = event.getChangedPricelistBean();
    		oldPricelistBean = event.getOldPricelistBean();
    		
    		pricelistAPI = (IPriceList) OMWrapper.getObject(IPriceList.class);
    		    
    		if (LOG.isInfoEnabled())
    		{
    		    logEventHandling();
    		}
    		
    		// Both beans are read without null checks, and the resulting exception is caught below
    		// and marks the update as failed.
    		String newCurrency = changedPricelistBean.getCurrencyCode();
    		String oldCurrency = oldPricelistBean.getCurrencyCode();
    		
    		// The count comes from the changed bean's key, and the same list is used for both
    		// currencies.
    		int skuCount = pricelistAPI.getSKUCount(changedPricelistBean.getPriceListKey());
        	
    		if (skuCount <= MAX_SKUS_FOR_HANDLING_SEPARATELY)
        	{
    			// sku count is modest, handle separately by sku/currency key combination
    			
    			// Invalidate SKUs with new currency on pricelist
    			invalidateSKUsForPricelistCurrency(newCurrency);
    			// equals is called on the new currency, so a null new code throws and is caught
    			// below. A null old code just counts as a change.
    			if (!newCurrency.equals(oldCurrency)) 
    			{
    				// currency has changed, invalidate SKUs with old currency as well
    				invalidateSKUsForPricelistCurrency(oldCurrency);
    			}
    		}
    		else
        	{
            	// otherwise, the search becomes relatively inefficient.  
            	// Just purge the whole cache by currency
				
    			// Invalidate all entries in cache for new currency
    			invalidateAllForPricelistCurrency(newCurrency);
    			if (!newCurrency.equals(oldCurrency)) 
    			{
    				// currency has changed, invalidate all cache entries for old currency
    				invalidateAllForPricelistCurrency(oldCurrency);
    			}			
        	}
        } 
        catch (Exception e)
        {
            cacheUpdateFailed = true;
            LOG.error(e.getMessage(), e);
        }
    }
    
    protected void invalidateSKUsForPricelistCurrency(String currency) 
    {      		
    	try {
    		// The SKU list is fetched again on every call, so a currency change queries it twice.
    		ArrayList skus = pricelistAPI.getSKUList(changedPricelistBean.getPriceListKey());
            Iterator skuIter = skus.listIterator();
            while (skuIter.hasNext()) 
            {
                String nextSku = (String) skuIter.next();
                PricingCacheFactory.invalidateSKUEntries(currency, nextSku);
            }
        } 
    	catch (ICCException e) 
        {
    	    // Only ICCException is caught here; other exceptions propagate to managePricingCache,
    	    // whose catch also sets the flag and skips any remaining invalidation.
    	    cacheUpdateFailed = true;
    	    LOG.error(e.getMessage(), e);
        }
    }
    
    protected void invalidateAllForPricelistCurrency(String currency) 
    {      		
    	try {
            PricingCacheFactory.invalidateEntries(currency);
        } 
        catch (Exception e) 
        {
            cacheUpdateFailed = true;
            LOG.error(e.getMessage(), e);
        }
    }
    
    protected void logEventHandling()
    {
        LOG.info("PricelistHeaderChangedEventHandler handling event for pricelist with price list key = " + changedPricelistBean.getPriceListKey());
    }
}
