package com.selnolia.api.appservices.stateMachine;

/**
 * Thrown when a state machine definition cannot be loaded.
 */
public class StateMachineLoadException extends StateMachineException {

  public StateMachineLoadException(Exception exception) {
    super(exception);
  }
}
