/*
 * Extends the order inquiry list line iterator so that each line bean it walks comes back as a
 * SalesContractLineItem, created through the object manager from the contract and that bean.
 */
package com.selnolia.apps.salesContracts.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItemIterator;
import com.selnolia.bean.simple.LineItemBean;

import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Iterator that wraps each line bean of a sales contract as a SalesContractLineItem.
 */
public class SalesContractLineItemIterator extends OrderInquiryListLineItemIterator {

  private static final Logger log = LogManager.getLogger(SalesContractLineItemIterator.class);

  public SalesContractLineItemIterator(SalesContract contract, ListIterator iter) {
    super(contract, iter);
  }

  /**
   * The method declares no checked exceptions, so failures have to leave it unchecked.
   */
  protected IInquiryListLineItem getInquiryListLineItem(ShoppingCart list, LineItemBean li) {
    try {
      return (SalesContractLineItem) OMWrapper.getObject(SalesContractLineItem.class, list, li);
    } catch (Exception e) {
      log.error("Unable to wrap sales contract line item", e);
      // Any wrap failure is logged with its stack trace and rethrown as an unchecked exception
      // that keeps the cause, which ends the walk at that line.
      throw new IllegalStateException("Unable to wrap sales contract line item", e);
    }
  }
}
