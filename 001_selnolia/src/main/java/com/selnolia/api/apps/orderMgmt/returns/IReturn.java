package com.selnolia.api.apps.orderMgmt.returns;

/**
 * A return (RMA) of order lines, handed to the order's state machine with input 230 under the
 * name "OrderReturnObject".
 */
public interface IReturn {

  /** The return's data bean (a OneReturn bean with its ReturnLineItem children). */
  Object getDataBean();
}
