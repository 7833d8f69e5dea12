package com.selnolia.appservices.stateMachine;

import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * An input-performed event with no class of its own: state-machine event names that only email
 * or log handlers listen to are mapped to this class in the object map, and consumers tell them
 * apart by getEventName().
 */
public class StateMachineEvent extends InputPerformedEvent {

  public StateMachineEvent(String eventName, IInput input, Object obj, IRdUser user,
      EventProducer producer, Hashtable ht) {
    super(eventName, input, obj, user, producer, ht);
  }
}
