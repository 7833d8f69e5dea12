package com.selnolia.api.apps.salesContracts;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;

/**
 * An order inquiry list built from a sales contract.
 */
public interface IOILFromSalesContract extends IOrderInquiryList {
}
