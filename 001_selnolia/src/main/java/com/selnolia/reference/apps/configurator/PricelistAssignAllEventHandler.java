/*
 * Reacts to a PricelistAssignAllEvent by storing the event's price list header bean and running
 * the inherited pricing-cache invalidation for it: per SKU for small lists, by whole currency for
 * large ones.
 */
package com.selnolia.reference.apps.configurator;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistAssignAllEvent;
import com.selnolia.api.eventbus.SelnoliaEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles PricelistAssignAllEvent events and causes the
 * appropriate entries in the configurator's pricing cache to be
 * invalidated as a result of the events.
 * 
 */
public class PricelistAssignAllEventHandler extends PricelistAllSKUsModifiedEventHandler
{
    private static final Logger LOG = LogManager.getLogger(PricelistAssignAllEventHandler.class);

    public boolean handleEvent(SelnoliaEvent event)
    {
        // Returns true for every event, including unknown types, which are only logged; failures
        // during invalidation are logged by the base class and never affect the result.
        boolean bReturnValue = true;
        if (event instanceof PricelistAssignAllEvent)
        {
            manageEvent((PricelistAssignAllEvent) event);
        }
        else
        {
            getLogger().error("PricelistAssignAllEventHandler: unknown event received.");
        }
        
        return bReturnValue;
    }

    protected void manageEvent(PricelistAssignAllEvent event)
    {
        // Setting the bean must precede managePricingCache, which reads it for the SKU count, the
        // list key and the currency.
        setPricelistBean(event.getPricelistBean());
        managePricingCache();
    }

    protected void logEventHandling()
    {
        // Logged through the inherited getLogger, so the output goes to the base class logger.
        getLogger().info("PricelistAssignAllEventHandler handling event for pricelist with price list key = " + pricelistBean.getPriceListKey());
    }

}
