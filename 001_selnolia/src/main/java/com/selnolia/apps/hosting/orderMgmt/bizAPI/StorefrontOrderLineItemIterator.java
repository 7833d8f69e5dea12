/*
 * Iterates over a storefront order's raw line beans and wraps each one as a
 * StorefrontOrderLineItem. It uses the same placed/unplaced bean split as
 * StorefrontOrderLineItem.getShoppingCartLineItem.
 */
package com.selnolia.apps.hosting.orderMgmt.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItemIterator;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderInquiryListLineItemBean;
import com.selnolia.bean.simple.OrderLineItemBean;

import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorefrontOrderLineItemIterator extends OrderInquiryListLineItemIterator 
{
	private static final Logger log = LogManager.getLogger(StorefrontOrderLineItemIterator.class);
	public StorefrontOrderLineItemIterator(StorefrontOrder list, ListIterator iter)
	{
		super(list, iter);
	}
	
	/**
	 * Expects the list to be a StorefrontOrder. The bean is cast to OrderLineItemBean for placed
	 * orders and to OrderInquiryListLineItemBean otherwise, which selects the matching
	 * constructor. Any exception, including a failed cast, is logged at info and returns null
	 * instead of an item.
	 */
	protected IInquiryListLineItem getInquiryListLineItem(ShoppingCart list, LineItemBean li)
	{
		try {
			StorefrontOrder order = (StorefrontOrder)list;
			if(order.isPlacedOrder()) {
				return (com.selnolia.apps.hosting.orderMgmt.bizAPI.StorefrontOrderLineItem)OMWrapper.getObject
				(com.selnolia.apps.hosting.orderMgmt.bizAPI.StorefrontOrderLineItem.class, 
						(StorefrontOrder)list, (OrderLineItemBean)li);
			}
			return (StorefrontOrderLineItem)OMWrapper.getObject
				(com.selnolia.apps.hosting.orderMgmt.bizAPI.StorefrontOrderLineItem.class, 
						(StorefrontOrder)list, (OrderInquiryListLineItemBean)li);
		}
		catch (Exception e) {
			log.info(e.getMessage());
		}
		return null;
	}
}
