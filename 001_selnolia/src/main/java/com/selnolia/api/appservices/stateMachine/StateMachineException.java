/*
 * Base checked exception of the state machine services; its three constructors hand a message, a
 * cause or both unchanged to ICCException.
 */
package com.selnolia.api.appservices.stateMachine;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown by the state machine services.
 */
public class StateMachineException extends ICCException {

  public StateMachineException(String message) {
    super(message);
  }

  public StateMachineException(Exception exception) {
    super(exception);
  }

  public StateMachineException(String message, Exception exception) {
    super(message, exception);
  }
}
