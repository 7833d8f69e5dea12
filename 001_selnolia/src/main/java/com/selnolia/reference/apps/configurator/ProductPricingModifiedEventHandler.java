/*
 * Invalidates cached pricing entries after a product pricing change event. handleEvent accepts
 * only ProductPricingModifiedEvent and passes it to managePricingCache, which stores the event's
 * SKU map in a field that the invalidation, currency-collecting and logging methods then read.
 * Depending on how many SKUs changed, it either invalidates each SKU per currency through
 * PricingCacheFactory or clears every entry for each affected currency. Failures are logged and
 * never passed back to the event bus.
 */
package com.selnolia.reference.apps.configurator;

import com.selnolia.api.apps.configurator.PricingCacheFactory;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.ProductPricingModifiedEvent;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductPricingModifiedEventHandler
    implements EventConsumer
{
    private static final Logger LOG = LogManager.getLogger(ProductPricingModifiedEventHandler.class);
    /**
     * Assigned only by managePricingCache, and read by every helper, so the helpers must run after
     * it is set. Keys are SKU strings and each value is an ArrayList of currency strings.
     */
    protected HashMap skuMap = null;                                            // map of all products & currencies affected
    /**
     * Compared with skuMap.size(): exactly 100 SKUs are still handled one by one, while 101 switch
     * to whole-currency invalidation.
     */
    public static final int MAX_SKUS_FOR_HANDLING_SEPARATELY = 100;             // above this number of SKUs, all entries are invalidated
                                                                                // for each pricelist currency instead of per SKU
    
    public ProductPricingModifiedEventHandler()
    {

    } // constructor
    
    
    public boolean handleEvent(SelnoliaEvent event)
    {
        // Stays true on every path, including unknown event types and failures caught further
        // down.
        boolean bReturnValue = true;
        if(event instanceof ProductPricingModifiedEvent)
        {
            managePricingCache((ProductPricingModifiedEvent) event);
        }
        else
        {
            LOG.error("ProductPricingModifiedEventHandler: unknown event received.");
        }
        return(bReturnValue);
    }
    
    
    protected void managePricingCache(ProductPricingModifiedEvent event)
    {
        try
        {
            skuMap = event.getSkuMap();
            
            if(LOG.isInfoEnabled())
            {
                logEventHandling();
            }

            // Worked case: 150 SKUs, each priced in the same 2 currencies, take the else branch
            // and make 2 invalidateEntries calls instead of 300 per-SKU calls.
            if(skuMap.size() <= MAX_SKUS_FOR_HANDLING_SEPARATELY)
            {
                invalidateSKUsForPricelistCurrencies();
            }
            else
            {
                invalidateAllForPricelistCurrencies();
            }
        }
        catch(Exception e)
        {
            // Any exception from reading the event or from the cache calls ends up here and is
            // only logged.
            LOG.error(e.getMessage() + e.getStackTrace());
        }
        
    } // managePricingCache()
        
    
    protected void invalidateSKUsForPricelistCurrencies()
    {
        try
        {
            Set skuSet = skuMap.keySet();
            Iterator skuIter = skuSet.iterator();
            while(skuIter.hasNext())
            {
                String nextSku = (String) skuIter.next();
                // A value that is not an ArrayList of Strings throws into the catch below, and the
                // SKUs after it are left uninvalidated.
                ArrayList currencyList = (ArrayList) skuMap.get(nextSku);
                Iterator currencyIter = currencyList.listIterator();
                while(currencyIter.hasNext())
                {
                    String nextCurrency = (String) currencyIter.next();
                    // One call for each SKU and currency pair listed in the map.
                    PricingCacheFactory.invalidateSKUEntries(nextCurrency, nextSku);
                }
        
            }
        }
        catch(Exception e)
        {
            LOG.error(e.getMessage() + e.getStackTrace());
        }
              
    } // invalidateSKUsForPricelistCurrencies()
    
    
    protected void invalidateAllForPricelistCurrencies()
    {
        // Called outside the try because getDistinctCurrencyList handles its own errors and always
        // returns a list, possibly partial or empty.
        ArrayList currencyList = getDistinctCurrencyList();
        
        try
        {
            Iterator currencyIter = currencyList.listIterator();
            while(currencyIter.hasNext())
            {
                String nextCurrency = (String) currencyIter.next();
                PricingCacheFactory.invalidateEntries(nextCurrency);               
            }
        }
        catch(Exception e)
        {
            LOG.error(e.getMessage() + e.getStackTrace());
        }
        
    } // invalidateAllForPricelistCurrencies()
    
    
    protected ArrayList getDistinctCurrencyList()
    {
        ArrayList distinctCurrencyList = new ArrayList();
        
        try
        {
            Set skuSet = skuMap.keySet();
            Iterator skuIter = skuSet.iterator();
            while(skuIter.hasNext())
            {
                String nextSku = (String) skuIter.next();
                ArrayList nextCurrencyList = (ArrayList) skuMap.get(nextSku);
                Iterator currencyIter = nextCurrencyList.listIterator();
                while(currencyIter.hasNext())
                {
                    String nextCurrency = (String) currencyIter.next();
                    // The linear contains check drops duplicates and keeps first-seen order, so
                    // SKU lists [A,B] and [B,C] yield [A,B,C].
                    if(!distinctCurrencyList.contains(nextCurrency))
                    {
                        distinctCurrencyList.add(nextCurrency);
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOG.error(e.getMessage() + e.getStackTrace());
        }
        
        // On an exception, the currencies gathered before the failure are still returned.
        return distinctCurrencyList;
        
    } // getDistinctCurrencyList()
    
    
    protected void logEventHandling()
    {
        LOG.info("ProductPricingModifiedEventHandler handling event for pricelist with product IDs = :");
        Set skuSet = skuMap.keySet();
        Iterator skuIter = skuSet.iterator();
        while(skuIter.hasNext())
        {
            // The header is written at info level but the IDs at debug level, so the IDs appear
            // only when debug logging is enabled.
            LOG.debug((String) skuIter.next());
        }
        
    } // logEventHandling()

} // ProductPricingModifiedEventHandler
