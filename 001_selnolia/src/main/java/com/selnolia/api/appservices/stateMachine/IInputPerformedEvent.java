package com.selnolia.api.appservices.stateMachine;

import com.selnolia.bean.simple.IRdUser;
import java.util.Hashtable;

/**
 * Event fired after an input was performed on an object.
 */
public interface IInputPerformedEvent {

  Object getObject();

  IInput getInput();

  IRdUser getUser();

  Hashtable getHT();

  String getEventName();
}
