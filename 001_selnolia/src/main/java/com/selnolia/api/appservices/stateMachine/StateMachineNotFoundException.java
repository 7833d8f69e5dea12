package com.selnolia.api.appservices.stateMachine;

/**
 * Thrown when no state machine of the requested name is loaded.
 */
public class StateMachineNotFoundException extends StateMachineException {

  public StateMachineNotFoundException(String message) {
    super(message);
  }
}
