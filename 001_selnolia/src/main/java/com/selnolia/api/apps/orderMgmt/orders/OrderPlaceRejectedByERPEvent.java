package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * The ERP refused an order. Fired by the order state machine; the object is the order.
 */
public class OrderPlaceRejectedByERPEvent extends InputPerformedEvent {

  public OrderPlaceRejectedByERPEvent(String eventName, IInput input, Object order, IRdUser user, EventProducer producer,
      Hashtable ht) {
    super(eventName, input, order, user, producer, ht);
  }
}
