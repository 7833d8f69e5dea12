/*
 * On a PricelistAssignPartnerEvent, copies the event's partner keys into a field and invalidates
 * every pricing cache entry for each of those partners. logEventHandling and
 * invalidateAllForPartners both read that field, so it must be set first, as managePricingCache
 * does. handleEvent returns true in every case, and failures are only logged.
 */
package com.selnolia.reference.apps.configurator;

import com.selnolia.api.apps.configurator.PricingCacheFactory;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistAssignPartnerEvent;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This Event Handler listens for PricelistAssignPartnerEvent and invalidates
 * the pricing cache entries of the assigned partners.
 * 
 */
public class PricelistAssignPartnerEventHandler implements EventConsumer
{
	private static final Logger LOG = LogManager.getLogger(PricelistAssignPartnerEventHandler.class);
	
    protected ArrayList partnerKeys = null;   

    public boolean handleEvent(SelnoliaEvent event)
    {
        // Stays true even for unknown events or failed invalidation, so callers cannot detect a
        // problem from the result.
        boolean bReturnValue = true;
        if (event instanceof PricelistAssignPartnerEvent)
        {
            managePricingCache((PricelistAssignPartnerEvent) event);
        }
        else
        {
            LOG.error("PricelistAssignPartnerEventHandler: unknown event received.");
        }
        
        return bReturnValue;
    }

    protected void managePricingCache(PricelistAssignPartnerEvent event)
    {
    	try 
        {
    		// A null key list makes the later iteration throw a NullPointerException, which is
    		// caught and logged below.
    		partnerKeys = event.getPartnerKeys();
    		    
    		if (LOG.isInfoEnabled())
    		{
    		    // Runs before invalidation, so an exception while logging skips the invalidation
    		    // entirely.
    		    logEventHandling();
    		}
    					
    		// purge all cache entries of the assigned partners
    		invalidateAllForPartners();

        } 
        catch (Exception e)
        {
            LOG.error(e.getMessage() + e.getStackTrace());
        }
    }
    
    protected void invalidateAllForPartners()
    {
        try 
        {	
	    	ListIterator partnerIter = partnerKeys.listIterator();
	        while (partnerIter.hasNext()) 
	        {
	        	// Each entry is cast to Long; any other element type throws ClassCastException,
	        	// which is caught below and ends the loop, leaving later partners untouched.
	        	Long partnerKey = (Long)partnerIter.next();
	            PricingCacheFactory.invalidateEntries(partnerKey);
	        }

    	}
        catch (Exception e) 
        {
            LOG.error(e.getMessage() + e.getStackTrace());
        }
    }
    
    protected void logEventHandling() 
    {
        // The header line and each key are written as separate info lines.
        LOG.info("PricelistAssignPartnerEventHandler handling event for partner keys = ");
    	ListIterator partnerIter = partnerKeys.listIterator();
        while (partnerIter.hasNext()) 
        {
        	Long partnerKey = (Long)partnerIter.next();
            LOG.info(partnerKey.toString());
        }
    }
}
