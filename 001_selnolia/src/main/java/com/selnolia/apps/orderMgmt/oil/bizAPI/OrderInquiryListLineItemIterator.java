package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItemIterator;
import com.selnolia.bean.simple.LineItemBean;

import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Iterator that wraps each line bean of an order inquiry list as an OrderInquiryListLineItem.
 */
public class OrderInquiryListLineItemIterator extends ShoppingCartLineItemIterator {

  private static final Logger log = LogManager.getLogger(OrderInquiryListLineItemIterator.class);

  public OrderInquiryListLineItemIterator(OrderInquiryList list, ListIterator iter) {
    super(list, iter);
  }

  /**
   * A bean that cannot be wrapped is logged and given as null.
   */
  protected IInquiryListLineItem getInquiryListLineItem(ShoppingCart list, LineItemBean li) {
    try {
      return (OrderInquiryListLineItem) OMWrapper.getObject(OrderInquiryListLineItem.class, list, li);
    } catch (Exception e) {
      log.info(e.getMessage());
      return null;
    }
  }
}
