package com.selnolia.api.appservices.stateMachine;

/**
 * Thrown when an input cannot be performed on an object in its current state.
 */
public class InputFailedException extends StateMachineException {

  public InputFailedException(String message) {
    super(message);
  }

  public InputFailedException(Exception exception) {
    super(exception);
  }

  public InputFailedException(String message, Exception exception) {
    super(message, exception);
  }
}
