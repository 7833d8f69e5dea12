package com.selnolia.reference.apps.mktMgr.mdf;

import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.IRdUser;

import java.util.ArrayList;

/**
 * Fired when an MDF program is activated; the object is the MDFProgramBean.
 */
public class MDFProgramActivatedEvent extends MDFEvent {

  /**
   * @param list further objects of the activation; not kept (may be null)
   */
  public MDFProgramActivatedEvent(String eventName, Object program, IRdUser user, EventProducer producer,
      ArrayList list) {
    super(eventName, program, user, producer, null);
  }
}
