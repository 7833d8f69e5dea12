package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * The ERP refused to cancel an order. Fired by the order state machine; the object is the order.
 */
public class OrderCancelRejectedByERPEvent extends InputPerformedEvent {

  public OrderCancelRejectedByERPEvent(String eventName, IInput input, Object order, IRdUser user, EventProducer producer,
      Hashtable ht) {
    super(eventName, input, order, user, producer, ht);
  }
}
