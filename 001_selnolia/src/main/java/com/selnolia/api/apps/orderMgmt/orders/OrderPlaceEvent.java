package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * An order was placed (or placed again after approval). Fired by the order state machine; the object is the order.
 */
public class OrderPlaceEvent extends InputPerformedEvent {

  public OrderPlaceEvent(String eventName, IInput input, Object order, IRdUser user, EventProducer producer,
      Hashtable ht) {
    super(eventName, input, order, user, producer, ht);
  }
}
