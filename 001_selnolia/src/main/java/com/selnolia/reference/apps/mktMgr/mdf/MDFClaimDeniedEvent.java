package com.selnolia.reference.apps.mktMgr.mdf;

import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * Fired by the MDF state machine when a claim was denied; the object is the activity request (or claim) bean.
 */
public class MDFClaimDeniedEvent extends InputPerformedEvent {

  public MDFClaimDeniedEvent(String eventName, IInput input, Object obj, IRdUser user, EventProducer ep, Hashtable ht) {
    super(eventName, input, obj, user, ep, ht);
  }
}
