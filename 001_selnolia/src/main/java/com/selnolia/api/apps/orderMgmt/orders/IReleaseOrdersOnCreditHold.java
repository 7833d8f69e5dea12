package com.selnolia.api.apps.orderMgmt.orders;

/**
 * Releases the orders that wait on credit hold.
 */
public interface IReleaseOrdersOnCreditHold {

  int releaseOrdersOnCreditHold(Long partnerKey) throws OrderAPIException;
}
