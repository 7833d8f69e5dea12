package com.selnolia.api.appservices.stateMachine;

/**
 * Gives the loaded state machines by name, optionally for a storefront.
 */
public interface IStateMachineFactory {

  IStateMachine getStateMachine(String stateMachineName) throws StateMachineNotFoundException;

  IStateMachine getStateMachine(String stateMachineName, Long storeFrontKey) throws StateMachineNotFoundException;
}
