/*
 * Turns pricing changes into events on the event bus. createEvent maps an integer type code from 1
 * to 7 to an event class, builds the event through OMWrapper with the payload objects and this
 * producer as its source, and fires it; a missing payload only logs an error, and failures while
 * building or firing are logged rather than passed to the caller. The
 * createProductPricingModifiedEvent overloads reduce different kinds of price line input to a map
 * from SKU to a list of currency codes, then fire type 5. createAllPricelinesModifiedEvent fires
 * type 6 with a price list header. getPricelistHeader loads a header by key and serves several of
 * the builders, and each builder fires through a new PricingEventProducer instead of this one.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPricingEventProducer;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.AllPricelinesModifiedEvent;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.CustomFieldEvent;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistAssignAllEvent;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistAssignPartnerEvent;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistHeaderChangedEvent;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.ProductPricingModifiedEvent;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.eventbus.EventBusException;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.bean.simple.PriceListHeaderListBean;
import com.selnolia.bean.simple.PriceListLineBean;
import com.selnolia.bean.simple.PriceListLineListBean;
import com.selnolia.bean.simple.ProductXPriceLineBean;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLinesBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class produces pricing events and fires them on the
 * event bus so that subscribed consumers can react to pricing
 * changes.
 *
 */

public class PricingEventProducer implements EventProducer, IPricingEventProducer {
    /**
     * One logger shared by all instances; createEvent's error paths and getPricelistHeader's
     * failure path write here.
     */
    private static final Logger LOG = LogManager.getLogger(PricingEventProducer.class);
   
    public PricingEventProducer() {
    }

    /*--------------------------------------------------------
      creates a SelnoliaEvent based on the eventType, placing
      the objectForEvent inside the container
      --------------------------------------------------------*/
    public void createEvent(int eventType, Object objectForEvent) throws PricingAdminException {
        // Passes null as the second object, so calling this form with type 4 or 7, which need both
        // objects, only logs the calling error and fires nothing.
        createEvent(eventType,objectForEvent,null);
    }
    
    /*--------------------------------------------------------
      creates a SelnoliaEvent based on the eventType, placing
      the object1ForEvent and object2ForEvent inside the 
      container
      --------------------------------------------------------*/
    public void createEvent(int eventType, Object object1ForEvent, Object object2ForEvent) throws PricingAdminException {
        // The bus is fetched before the switch and used by every case that fires.
        EventBus bus = EventBus.getInstance();
        SelnoliaEvent event = null;
        String actionEvent = null;
        try {
           // A code outside 1 to 7 matches no case, so nothing is built, fired or logged and the
           // method returns quietly.
           switch (eventType) {
                case 1:
                    // falls through to case 2
                case 2:
                    if(object1ForEvent != null) {
                        LOG.debug("Firing PricelistAssignAllEvent for event type " + eventType);
                        actionEvent = "com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistAssignAllEvent";
                        // OMWrapper builds the event from the payload plus this producer, which is
                        // passed as the event's source; the cast to SelnoliaEvent is what lets the
                        // bus accept it.
                        event = (SelnoliaEvent)OMWrapper.getObject(PricelistAssignAllEvent.class, object1ForEvent, this);
                        bus.fireEvent(event);
                    }
                    else {
                        logCallingError();
                    }
                    break;
                case 3:
                    if (object1ForEvent != null) {
                        LOG.debug("Firing PricelistAssignPartnerEvent for event type " + eventType);
                        actionEvent = "com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistAssignPartnerEvent";
                        event = (SelnoliaEvent)OMWrapper.getObject(PricelistAssignPartnerEvent.class,object1ForEvent, this);
                        bus.fireEvent(event);
                    } else {
                        logCallingError();
                    }
                    break;
                case 4:
                    // A header change needs both objects; if either one is null, only the calling
                    // error is logged.
                    if (object1ForEvent != null && object2ForEvent != null) {
                        LOG.debug("Firing PricelistHeaderChangedEvent for event type " + eventType);
                        actionEvent = "com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistHeaderChangedEvent";
                        event = (SelnoliaEvent)OMWrapper.getObject(PricelistHeaderChangedEvent.class,object1ForEvent, object2ForEvent, this);
                        bus.fireEvent(event);
                    } else {
                        logCallingError();
                    }
                    break;
                case 5:
                    if (object1ForEvent != null) {
                        LOG.debug("Firing ProductPricingModifiedEvent for event type " + eventType);
                        actionEvent = "com.selnolia.api.apps.pricingMgr.pricingAdmin.events.ProductPricingModifiedEvent";
                        event = (SelnoliaEvent)OMWrapper.getObject(ProductPricingModifiedEvent.class,object1ForEvent, this);
                        bus.fireEvent(event);
                    } else {
                        logCallingError();
                    }
                    break;
                case 6:
                    if (object1ForEvent != null) {
                        LOG.debug("Firing AllPricelinesModifiedEvent for event type " + eventType);
                        actionEvent = "com.selnolia.api.apps.pricingMgr.pricingAdmin.events.AllPricelinesModifiedEvent";
                        event = (SelnoliaEvent)OMWrapper.getObject(AllPricelinesModifiedEvent.class,object1ForEvent, this);
                        bus.fireEvent(event);
                    } else {
                        logCallingError();
                    }
                    break;
                case 7:
                    // Like type 4, a custom field event needs both objects to be non-null.
                    if ((object1ForEvent != null)&&(object2ForEvent != null)) {
                        LOG.debug("Firing CustomFieldEvent for event type " + eventType);
                        actionEvent = "com.selnolia.api.apps.pricingMgr.pricingAdmin.events.CustomFieldEvent";
                        event = (SelnoliaEvent)OMWrapper.getObject(CustomFieldEvent.class,object1ForEvent, object2ForEvent, this);
                        bus.fireEvent(event);
                    } else {
                        logCallingError();
                    }
                    break;
            };
        } catch (ICCException e) {
            LOG.error("Exception caught while creating pricing event:");
            LOG.error(e.getMessage());
            LOG.error(e.getStackTrace().toString());
        } catch (EventBusException e) {
            LOG.error("EventBusException caught while creating pricing event:");
            LOG.error(e.getMessage());
            LOG.error(e.getStackTrace().toString());
        }
    }
    
    /**
     * Logs a basic error message upon an incorrect call to the
     * PricingEventProducer.createEvent(int, object) method.
     */
    protected void logCallingError() {
        // The message carries neither the event type nor the payload, so the debug line before
        // each case is the only trace of which call failed.
        LOG.error("An error occurred in the calling of the PricingEventProducer.createEvent method.");
        return;
    }
    
    /**
     * Fires an event needed to reflect modifications to product-level
     * pricing data.  
     * @param pricelines A <code>PriceListLineListBean</code> object containing
     *                   the pricing data to be consumed by consumer.
     * 
     * @throws ICCException Any exceptions during the event creation process.
     */
    public void createProductPricingModifiedEvent(PriceListLineListBean pricelines) throws ICCException {
        // Built as SKU to a list of distinct currency codes; this map is the payload that type 5
        // consumers receive.
        HashMap skuMap = new HashMap();
        // The current time is read once, so every line is judged against the same instant.
        Timestamp currentTime = new Timestamp((new java.util.Date()).getTime());
        ListIterator pricelineIter = pricelines.getIterator();
        while(pricelineIter.hasNext()) {
            PriceListLineBean priceline = (PriceListLineBean)pricelineIter.next();
            Timestamp lineStartDate = priceline.getStartDate();
            Timestamp lineEndDate = priceline.getEndDate();
            // A line whose start is after now is not yet active and is skipped; a null start
            // counts as already started.
            if( (lineStartDate != null) && (currentTime.compareTo(lineStartDate) < 0 ) ) {
                continue;
            }
            // A line whose end is before now has expired and is skipped; a line ending exactly now
            // still counts, and a null end never expires.
            if( (lineEndDate != null) && (currentTime.compareTo(lineEndDate) > 0 ) ) {
                continue;
            }
            String sku = priceline.getSKU();
            ArrayList currencyList = (ArrayList)skuMap.get(sku);
            if (currencyList == null) {
                currencyList = new ArrayList();
            } 
            String currencyCode = priceline.getCurrencyCode();
            if (!currencyList.contains(currencyCode)) {
                    currencyList.add(currencyCode);
            }
            // The put is needed for a newly created list; for an existing one it stores the same
            // object again.
            skuMap.put(sku,currencyList);
        }
        // Fires even when every line was skipped, so consumers can receive an empty, non-null map.
        PricingEventProducer eventProd = new PricingEventProducer();
        // 5: product pricing modified
        eventProd.createEvent(5,skuMap);
    }
    
    public void createProductPricingModifiedEvent(PriceLineOnlyListBean pricelines) throws PricingAdminException {
        // These lines carry a price list key but no currency, so currency is looked up later from
        // each list's header; this map holds key to distinct SKUs.
        HashMap pricelistToSkuMap = new HashMap();
        ArrayList pricelistKeyList = new ArrayList();
        Timestamp currentTime = new Timestamp((new java.util.Date()).getTime());
        ListIterator pricelineIter = pricelines.getIterator();
        while(pricelineIter.hasNext()) {
            PriceLineOnlyBean priceline = (PriceLineOnlyBean)pricelineIter.next();
            Timestamp lineStartDate = priceline.getStartDate();
            Timestamp lineEndDate = priceline.getEndDate();
            if( (lineStartDate != null) && (currentTime.compareTo(lineStartDate) < 0 ) ) {
                continue;
            }
            if( (lineEndDate != null) && (currentTime.compareTo(lineEndDate) > 0 ) ) {
                continue;
            }
            String sku = priceline.getSKU();
            Long pricelistKey = priceline.getPriceListKey();
            // A distinct list of keys, used as the value set for the header query.
            if(!pricelistKeyList.contains(pricelistKey)) {
                pricelistKeyList.add(pricelistKey);
            }
            ArrayList skuList = (ArrayList)pricelistToSkuMap.get(pricelistKey);
            if (skuList == null) {
                skuList = new ArrayList();
            } 
            if(!skuList.contains(sku)) {
                skuList.add(sku);
            }
            pricelistToSkuMap.put(pricelistKey, skuList);
        }
        // If no line is active, no query runs and no event fires, unlike the PriceListLineListBean
        // overload, which fires an empty map.
        if(pricelistKeyList.size() > 0) {
            PriceListHeaderListBean headerList = null;
            try {
                headerList = (PriceListHeaderListBean)OMWrapper.getObject(PriceListHeaderListBean.class);
                // EQUALS with a list: key is in the given list
                IDsQuery query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, pricelistKeyList);
                // Page size and maximum results of -1 fetch every matching header on one page, and
                // with the access check disabled the lookup does not depend on the caller's
                // rights.
                DataContext context = new DataContext();
                context.setNumPerPage(-1);
                context.setMaxResults(-1);
                context.disableAccessCheck();
                
                headerList.restore(context, query);
            }
            catch(ICCException e) {
                // Query failures are wrapped, so the caller sees a PricingAdminException and no
                // event is fired.
                throw new PricingAdminException(e);
            }
            HashMap skuToCurrencyMap = new HashMap();
            ListIterator headerIter = headerList.getIterator();
            while(headerIter.hasNext()) {
                PriceListHeaderBean headerBean = (PriceListHeaderBean)headerIter.next();
                Long pricelistKey = headerBean.getPriceListKey();
                String currencyCode = headerBean.getCurrencyCode();
                // Each SKU of a list gains that list's currency. For example, if list 10 is in USD
                // and list 20 is in EUR and SKU A is active on both, A maps to USD and EUR.
                ArrayList skuList = (ArrayList)pricelistToSkuMap.get(pricelistKey);
                if (skuList != null) {
                    ListIterator skuIter = skuList.listIterator();
                    while(skuIter.hasNext()) {
                        String nextSku = (String)skuIter.next();
                        ArrayList currencyList = (ArrayList)skuToCurrencyMap.get(nextSku);
                        if (currencyList == null) {
                            currencyList = new ArrayList();
                        } 
                        if (!currencyList.contains(currencyCode)) {
                                currencyList.add(currencyCode);
                        }
                        skuToCurrencyMap.put(nextSku, currencyList);
                    }
                }
            }
            PricingEventProducer eventProd = new PricingEventProducer();
            // Fires type 5 with the SKU to currency map built from the headers.
            eventProd.createEvent(5,skuToCurrencyMap);
        }
    }
    
    /**
     * Wraps a single SKU in a list and reuses the list form below.
     */
    public void createProductPricingModifiedEvent(String sku, Long pricelistKey) throws PricingAdminException {
        ArrayList skuList = new ArrayList();
        skuList.add(sku);
        createProductPricingModifiedEvent(skuList, pricelistKey);
    }
    
    public void createProductPricingModifiedEvent(ArrayList skuList, Long pricelistKey) throws PricingAdminException {
        // A failed restore throws from getPricelistHeader, so no event fires in that case.
        PriceListHeaderBean headerBean = getPricelistHeader(pricelistKey);
        if(headerBean != null) {
            ArrayList currencyList = new ArrayList();
            // Every SKU in the map shares this one-element list object, so changing one entry's
            // list changes them all.
            currencyList.add(headerBean.getCurrencyCode());
                
            HashMap skuToCurrencyMap = new HashMap();
            ListIterator skuIter = skuList.listIterator();
            while(skuIter.hasNext()) {
                String nextSku = (String)skuIter.next();
                // A repeated SKU only overwrites the same entry; an empty skuList still fires an
                // event with an empty map.
                skuToCurrencyMap.put(nextSku,currencyList);
            }
            PricingEventProducer eventProd = new PricingEventProducer();
            eventProd.createEvent(5,skuToCurrencyMap);
        }
    }
    
    public void createProductPricingModifiedEvent(PriceLinesBean pricelines, Long pricelistKey) 
     throws PricingAdminException 
    {
        try {
            PriceListHeaderBean headerBean = getPricelistHeader(pricelistKey);
            if(headerBean != null) {
                String currencyCode = headerBean.getCurrencyCode();
                HashMap skuToCurrencyMap = new HashMap();
                // The schema name decides which bean class the items are cast to; the comparison
                // uses the full list bean class names.
                String schemaName = pricelines.getSchemaName();
                ListIterator priceIter = pricelines.getListIterator();
		String sku = null;
		boolean isActive = false;
		Timestamp currentTime = new Timestamp((new java.util.Date()).getTime());
                while (priceIter.hasNext()) {
                    if(schemaName.equals("com.selnolia.bean.simple.PriceLineListBean")) {
                        PriceLineBean plBean = (PriceLineBean)priceIter.next();
                        sku = plBean.getSKU();
			Timestamp lineStartDate = plBean.getStartDate();
			Timestamp lineEndDate = plBean.getEndDate();
			// Active means the start is null or at or before now, and the end is null or at or
			// after now, with both bounds inclusive, as in the skip tests of the other overloads.
			if( ((lineStartDate == null) || (currentTime.compareTo(lineStartDate) >= 0)) && 
                             ( (lineEndDate == null) || (currentTime.compareTo(lineEndDate) <= 0) ) ){
                            isActive=true;
			} else {
                            isActive=false;
			}
                    } 
                    else if (schemaName.equals("com.selnolia.bean.simple.ProductXPriceLineListBean")) {
                        ProductXPriceLineBean plBean = (ProductXPriceLineBean)priceIter.next();
                        sku = plBean.getSKU();
                        Timestamp lineStartDate = plBean.getStartDate();
                        Timestamp lineEndDate = plBean.getEndDate();
			if( ((lineStartDate == null) || (currentTime.compareTo(lineStartDate) >= 0)) && 
                             ( (lineEndDate == null) || (currentTime.compareTo(lineEndDate) <= 0) ) ){
                            isActive=true;
			} else {
                            isActive=false;
			}
                    }
                    else {
                        // An item of an unknown schema must still be consumed, or hasNext would
                        // stay true and the loop would never end; the item is then ignored.
                        priceIter.next();
                        isActive=false;
                    }
		    // Only active lines add to the map, so a sku left over from an earlier iteration is
		    // never used for an inactive line.
		    if (isActive) {
			ArrayList currencyList = (ArrayList)skuToCurrencyMap.get(sku);
			if (currencyList == null) {
                            currencyList = new ArrayList();
			} 
			if (!currencyList.contains(currencyCode)) {
                            currencyList.add(currencyCode);
			}
			skuToCurrencyMap.put(sku, currencyList);
                    }
		}
                LOG.debug("createProductPricingModifiedEvent about to request event creation");
                PricingEventProducer eventProd = new PricingEventProducer();
                // Fires even if the map is empty, because every line was inactive or of an unknown
                // schema.
                eventProd.createEvent(5,skuToCurrencyMap);
            }            
        }
        catch(ICCException e) {
            throw new PricingAdminException(e);
        }
    }
    
    public void createAllPricelinesModifiedEvent(Long priceListKey) throws PricingAdminException {
        try {
            PriceListHeaderBean headerBean = getPricelistHeader(priceListKey);
            if(headerBean != null) {
                LOG.debug("createAllPricelinesModifiedEvent about to request event creation");
                PricingEventProducer eventProd = new PricingEventProducer();
                // 6: all price lines modified
                eventProd.createEvent(6, headerBean);
            }            
        }
        catch(ICCException e) {        
            throw new PricingAdminException(e);
        }
    }
    
    /**
     * Creates a header bean through OMWrapper, sets its key and restores it with no query, so the
     * key alone selects the row; the access check is off, as in the header list query.
     */
    protected PriceListHeaderBean getPricelistHeader(Long priceListKey) throws PricingAdminException {
        PriceListHeaderBean headerBean = null;
        try {
            headerBean = (PriceListHeaderBean)OMWrapper.getObject(PriceListHeaderBean.class);
            headerBean.setPriceListKey(priceListKey);
            DataContext dc = new DataContext();
            dc.disableAccessCheck();
            headerBean.restore(dc, null);            
        }
        catch (ICCException e) {
            // Unlike createEvent, this failure is logged only at debug level, then wrapped and
            // rethrown to the caller.
            LOG.debug("PricingEventProducer: unable to restore price list header from price list key="+priceListKey);
            throw new PricingAdminException(e);
        }
        return headerBean;
    }
}
