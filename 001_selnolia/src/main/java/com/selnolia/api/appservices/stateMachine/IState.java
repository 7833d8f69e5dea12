package com.selnolia.api.appservices.stateMachine;

import java.util.ArrayList;

/**
 * A state of a state machine and the inputs it accepts.
 */
public interface IState {

  String getStateName();

  String getLookupType();

  boolean isStartState();

  IInput getInput(Long inputId);

  Long getStateId();

  ArrayList getInputs();

  boolean isTransitional();

  IInputGuide getInputGuide();
}
