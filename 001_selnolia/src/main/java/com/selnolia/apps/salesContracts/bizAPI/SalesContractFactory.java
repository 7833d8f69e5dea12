/*
 * Names SalesContract as the list class, so every inherited OrderInquiryListFactory method builds
 * and restores sales contracts.
 */
package com.selnolia.apps.salesContracts.bizAPI;

import com.selnolia.api.apps.salesContracts.ISalesContractFactory;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListFactory;

/**
 * The factory of sales contracts (list type 40).
 */
public class SalesContractFactory extends OrderInquiryListFactory implements ISalesContractFactory {

  protected Class getListClass() {
    return SalesContract.class;
  }
}
