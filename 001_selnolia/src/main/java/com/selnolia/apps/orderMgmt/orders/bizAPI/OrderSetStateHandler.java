package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderBean;

import java.util.Hashtable;

/**
 * Order state machine action that puts the order in the input's next state and leaves the lines
 * as they are (their states were set line by line, e.g. by a shipment).
 */
public class OrderSetStateHandler implements IActionHandler {

  public void performInputAction(IInput input, Object obj, IRdUser user, Hashtable ht)
      throws InputFailedException {
    try {
      OrderBean oBean = (OrderBean) ((Order) obj).getDataBean();
      oBean.setOrderStatus(input.getNextStateId());
      oBean.setUpdatedBy(user.getUserKey());
    } catch (ICCException e) {
      throw new InputFailedException(e);
    }
  }
}
