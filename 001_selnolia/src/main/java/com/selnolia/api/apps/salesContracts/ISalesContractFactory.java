package com.selnolia.api.apps.salesContracts;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListFactory;

/**
 * The factory of sales contracts (list type 40).
 */
public interface ISalesContractFactory extends IOrderInquiryListFactory {
}
