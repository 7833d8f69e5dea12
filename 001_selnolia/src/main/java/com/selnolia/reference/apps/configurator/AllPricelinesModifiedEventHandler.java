/*
 * Reacts to an AllPricelinesModifiedEvent by storing the event's price list header bean and
 * running the inherited pricing-cache invalidation for it: per SKU for small lists, by whole
 * currency for large ones.
 */
package com.selnolia.reference.apps.configurator;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.AllPricelinesModifiedEvent;
import com.selnolia.api.eventbus.SelnoliaEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles AllPricelinesModifiedEvents and causes the appropriate
 * entries in the configurator's pricing cache to be invalidated as a result
 * of the events.
 * 
 */
public class AllPricelinesModifiedEventHandler extends PricelistAllSKUsModifiedEventHandler
{
    private static final Logger LOG = LogManager.getLogger(AllPricelinesModifiedEventHandler.class);

    public boolean handleEvent(SelnoliaEvent event)
    {
        // Returns true for every event, including unknown types, which are only logged; failures
        // inside the invalidation are logged by the base class and never reach the caller.
        boolean bReturnValue = true;
        if (event instanceof AllPricelinesModifiedEvent)
        {
            manageEvent((AllPricelinesModifiedEvent) event);
        }
        else
        {
            getLogger().error("AllPricelinesModifiedEventHandler: unknown event received.");
        }
        
        return bReturnValue;
    }

    protected void manageEvent(AllPricelinesModifiedEvent event)
    {
        // The bean must be set first because managePricingCache reads it for the SKU count, and
        // the invalidation helpers read it for the list key and currency.
        setPricelistBean(event.getPricelistBean());
        managePricingCache();
    }

    protected void logEventHandling()
    {
        // getLogger is inherited, so this message goes to the base class logger rather than the
        // LOG field declared here.
        getLogger().info("AllPricelinesModifiedEventHandler handling event for pricelist with price list key = " + pricelistBean.getPriceListKey());
    }

}
