/*
 * Prepares an order availability result for display. The constructor indexes each availability
 * line by supplier key, then line key, in two maps: one holds the line itself and the other the
 * sum of its warehouse quantities. It then sets each line's availability status code by comparing
 * the requested quantity with the available and restock totals. A null availability leaves both
 * maps empty and changes no status. The getters hand out the maps themselves, so callers see and
 * can change the same data used for lookups.
 */
package com.selnolia.reference.apps.orderMgmt.oil.bean;

import com.selnolia.api.apps.orderMgmt.oil.IOILAvailability;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccOrderAvailability;
import com.selnolia.bean.simple.IRdOrderAvailabilityLineItem;
import com.selnolia.bean.simple.IRdOrderLineAvailability;
import com.selnolia.bean.simple.OrderAvailabilityLineItemBean;
import com.selnolia.bean.simple.OrderLineAvailabilityBean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OILAvailabilityPresentationBean implements Serializable
{
    private static final Logger log = LogManager.getLogger(OILAvailabilityPresentationBean.class);
    
    /**
     * Kept so that setStatusFields can walk the same line items after the maps are built.
     */
    protected IAccOrderAvailability iAccOrderAvailability = null;
    
    //Key1 = SupplierKey, Key2=LineKey, value = OrderAvailabilityLineItemBean
    protected HashMap supplierKeyXAvblLineMap = new HashMap();
    
    //Key1 = SupplierKey, Key2=LineKey, value= Long(total availability)
    protected HashMap supplierKeyXTotalAvailabilityMap = new HashMap();
    
    public OILAvailabilityPresentationBean(IAccOrderAvailability iAccOrderAvailability)
    {
        super();
        this.iAccOrderAvailability = iAccOrderAvailability;
        
        if(iAccOrderAvailability != null)
        {
            ListIterator iter = iAccOrderAvailability.getOrderAvailabilityLineItemIterator();
            while(iter.hasNext())
            {
                IRdOrderAvailabilityLineItem avbltyLine = (IRdOrderAvailabilityLineItem)iter.next();
                Long supplierKey = avbltyLine.getSupplierKey();
                // A supplier's inner map is created the first time one of its lines appears.
                HashMap lineKeyMap = (HashMap)supplierKeyXAvblLineMap.get( supplierKey );
                if(lineKeyMap == null)
                {
                    lineKeyMap = new HashMap();
                    supplierKeyXAvblLineMap.put( supplierKey, lineKeyMap );
                }
                Long lineKey = avbltyLine.getLineKey();
                // A later line with the same supplier and line key replaces the earlier one in
                // both maps.
                lineKeyMap.put( lineKey, avbltyLine );

                lineKeyMap = (HashMap)supplierKeyXTotalAvailabilityMap.get( supplierKey );
                if(lineKeyMap == null)
                {
                    lineKeyMap = new HashMap();
                    supplierKeyXTotalAvailabilityMap.put( supplierKey, lineKeyMap );
                }
                // Null warehouse quantities count as zero: quantities 5, null and 3 give a total
                // of 8.
                long totalAvblQty = 0;
                ListIterator availIter = avbltyLine.getOrderLineAvailabilityIterator();
                while(availIter.hasNext())
                {
                    IRdOrderLineAvailability avbltyBean = (IRdOrderLineAvailability)availIter.next();
                    Long avblQty = avbltyBean.getWarehouseQuantity();
                    if(avblQty == null)
                        avblQty = new Long(0);
                    totalAvblQty = totalAvblQty + avblQty.longValue();
                }
                lineKeyMap.put( lineKey, new Long(totalAvblQty) );
            }
        }
        
        try
        {
            // Status codes are set after indexing; if this throws ICCException the error is only
            // logged, and lines handled before the failure keep their new codes.
            setStatusFields();
        }
        catch (ICCException e)
        {
            log.error("Count not set status fields on availability object "  + e.getMessage());
        }
    }

    public HashMap getSupplierXAvailabilityLineMap()
    {
        return supplierKeyXAvblLineMap;
    }
    
    public HashMap getSupplierXTotalAvailabilityMap()
    {
        return supplierKeyXTotalAvailabilityMap;
    }
    
    /**
     * Returns null when either the supplier or the line key is unknown.
     */
    public IRdOrderAvailabilityLineItem getOrderAvailabilityLineItemBean(
            Long supplierKey, Long lineKey)
    {
        HashMap mapLineKey = (HashMap)supplierKeyXAvblLineMap.get( supplierKey );
        if(mapLineKey != null)
            return (IRdOrderAvailabilityLineItem)mapLineKey.get( lineKey );
        return null;
    }
    
    /**
     * Recomputes the sum from the bean instead of reading the cached map, so it works for any line
     * item, including ones not indexed here; null quantities count as zero.
     */
    public long getTotalAvailabilityQty(IRdOrderAvailabilityLineItem lineItemBean)
    {
        long totalAvblQty = 0;
        ListIterator iter = lineItemBean.getOrderLineAvailabilityIterator();
        while(iter.hasNext())
        {
            IRdOrderLineAvailability avbltyBean = (IRdOrderLineAvailability)iter.next();
            Long avblQty = avbltyBean.getWarehouseQuantity();
            if(avblQty == null)
                avblQty = new Long(0);
            totalAvblQty = totalAvblQty + avblQty.longValue();
        }
        return totalAvblQty;
    }
    
	/**
	 * The iterator must yield the concrete OrderAvailabilityLineItemBean and
	 * OrderLineAvailabilityBean classes, since the status setter and restock quantity are read
	 * from them; a null warehouse or restock quantity adds nothing.
	 */
	protected void setStatusFields() throws ICCException
	{
		if(iAccOrderAvailability == null)
			return;
			
        ListIterator iter = iAccOrderAvailability.getOrderAvailabilityLineItemIterator();
		while( iter.hasNext() )
		{
			OrderAvailabilityLineItemBean avbltyRequestLine = (OrderAvailabilityLineItemBean)iter.next();			
			long totalAvailableQty = 0;
  			long totalRestockQty = 0;
            
  			ListIterator iterAvblty = avbltyRequestLine.getOrderLineAvailabilityIterator();
            while( iterAvblty.hasNext() )
            {
                OrderLineAvailabilityBean avblty = (OrderLineAvailabilityBean)iterAvblty.next();
                Long avblQty = avblty.getWarehouseQuantity();
				if(avblQty != null)
					totalAvailableQty += avblQty.longValue();
					
				Long restockQty = avblty.getRestockQuantity();
				if(restockQty != null)
					totalRestockQty += restockQty.longValue();
            }

			Long requestedQty = avbltyRequestLine.getRequestedQuantity();
			// A line with no requested quantity keeps whatever status code it already had.
			if(requestedQty != null) 
			{
				// Example: requested 10 with 6 available and 5 to restock gives 11 >= 10, so the
				// line is BACK_ORDERED; with only 3 to restock the total is 9, so it falls to the
				// SKU check.
				if(totalAvailableQty >= requestedQty.longValue())
				{
					avbltyRequestLine.setAvailabilityStatusCode(IOILAvailability.AVAILABLE);
				}
				else if((totalAvailableQty + totalRestockQty) >= requestedQty.longValue())
				{
					avbltyRequestLine.setAvailabilityStatusCode(IOILAvailability.BACK_ORDERED);
				}
				else
				{
					String sku = avbltyRequestLine.getRequestSKU();
					// A SKU that is null or only whitespace marks the shortfall as NOT_APPLICABLE
					// instead of OUT_OF_STOCK.
					if(sku != null && !sku.trim().equals(""))
						avbltyRequestLine.setAvailabilityStatusCode(IOILAvailability.OUT_OF_STOCK);
					else
						avbltyRequestLine.setAvailabilityStatusCode(IOILAvailability.NOT_APPLICABLE);
				}
			}
		}
	}

}
