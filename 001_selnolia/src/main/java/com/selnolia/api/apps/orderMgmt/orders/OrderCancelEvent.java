package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * An order was cancelled. Fired by the order state machine; the object is the order.
 */
public class OrderCancelEvent extends InputPerformedEvent {

  public OrderCancelEvent(String eventName, IInput input, Object order, IRdUser user, EventProducer producer,
      Hashtable ht) {
    super(eventName, input, order, user, producer, ht);
  }
}
