package com.selnolia.api.appservices.stateMachine;

import com.selnolia.bean.simple.IRdUser;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A finite state machine: states, the inputs each accepts, and how an object moves between them.
 */
public interface IStateMachine {

  String getLookupTypePrefix();

  String getName();

  IState getState(Long stateId);

  ArrayList getStartStates();

  boolean isValidInput(Long stateId, Long inputId);

  IInput getInput(Long stateId, Long inputId);

  void performInput(Long inputId, Object obj, IRdUser user, Hashtable ht) throws InputFailedException;

  ArrayList getValidInputs(Object obj, IRdUser user);
}
