package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.IInputGuide;
import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.StateMachineException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * Guide of an order that received a shipment: partially shipped (input 130) while a major line
 * has shipped less than ordered, else shipped (input 140).
 */
public class OrderShipmentInputGuide implements IInputGuide {

  public Long getNextInput(IInput performedInput, IState state, Object obj, IRdUser user, Hashtable ht)
      throws StateMachineException {
    try {
      return Long.valueOf(((Order) obj).getPostShippingOrderInput());
    } catch (ICCException e) {
      throw new StateMachineException(e);
    }
  }
}
