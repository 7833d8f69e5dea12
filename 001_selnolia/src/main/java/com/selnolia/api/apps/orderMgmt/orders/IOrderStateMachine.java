package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.appservices.stateMachine.IStateMachine;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccOrder;

/**
 * The state machine of orders. Order and line statuses share one lookup type; an order's status follows from the statuses of its lines.
 */
public interface IOrderStateMachine extends IStateMachine {

  IOrderLineStateMachine getOrderLineStateMachine();

  void aggregateLineStates(IAccOrder order) throws ICCException;

  void aggregateMinorLineStates(IOrderLineItem majorLine) throws ICCException;
}
