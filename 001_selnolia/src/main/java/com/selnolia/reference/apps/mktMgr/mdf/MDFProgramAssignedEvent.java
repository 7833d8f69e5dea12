package com.selnolia.reference.apps.mktMgr.mdf;

import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.IRdUser;

/**
 * Fired when a partner is assigned to an MDF program (or the program is activated with it); the
 * object is the MDFProgramAssignmentBean.
 */
public class MDFProgramAssignedEvent extends MDFEvent {

  public static final String EVENT_NAME = "MDFProgramAssignedEvent";

  public MDFProgramAssignedEvent(Object assignment, IRdUser user, EventProducer producer) {
    super(EVENT_NAME, assignment, user, producer, null);
  }
}
