/*
 * Extends the order inquiry list line iterator so that each line bean it walks comes back as a
 * ServiceContractLineItem, built through the object manager from the contract and that bean.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItemIterator;
import com.selnolia.bean.simple.LineItemBean;

import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Iterator that wraps each line bean of a service contract as a ServiceContractLineItem.
 */
public class ServiceContractLineItemIterator extends OrderInquiryListLineItemIterator {

  private static final Logger log = LogManager.getLogger(ServiceContractLineItemIterator.class);

  public ServiceContractLineItemIterator(ServiceContract contract, ListIterator iter) {
    super(contract, iter);
  }

  protected IInquiryListLineItem getInquiryListLineItem(ShoppingCart list, LineItemBean li) {
    try {
      return (ServiceContractLineItem) OMWrapper.getObject(ServiceContractLineItem.class, list, li);
    } catch (Exception e) {
      // A failed wrap is logged at info level with its message only, without the stack trace, and
      // that line yields null, so code walking the lines has to allow null items.
      log.info(e.getMessage());
      return null;
    }
  }
}
