/*
 * Writes the object the state machine passes in, which must be an Order (any other type fails with
 * a ClassCastException), and reports a failed write as the input failing.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * Order state machine action, last of an input's actions: writes the order (Order.saveHard).
 */
public class OrderSaveHandler implements IActionHandler {

  public void performInputAction(IInput input, Object obj, IRdUser user, Hashtable ht)
      throws InputFailedException {
    try {
      ((Order) obj).saveHard();
    } catch (ICCException e) {
      // The save error is kept as the cause.
      throw new InputFailedException(e);
    }
  }
}
