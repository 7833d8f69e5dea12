package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderBean;

import java.util.Hashtable;

/**
 * Order state machine action that moves the order's lines by the same input (through the order
 * line state machine; lines for which the input is not valid keep their state) and then puts the
 * order in the input's next state.
 */
public class OrderChangeStateHandler implements IActionHandler {

  public void performInputAction(IInput input, Object obj, IRdUser user, Hashtable ht)
      throws InputFailedException {
    Order order = (Order) obj;
    try {
      order.updateAndAggregateLineStatesBasedOnInput(input, user, true);
      ((OrderBean) order.getDataBean()).setOrderStatus(input.getNextStateId());
    } catch (ICCException e) {
      throw new InputFailedException(e);
    }
  }
}
