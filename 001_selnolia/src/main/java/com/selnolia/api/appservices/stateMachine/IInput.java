package com.selnolia.api.appservices.stateMachine;

/**
 * An input of a state: who may perform it, its handlers and events, and the state it leads to.
 */
public interface IInput {

  Long getInputId();

  Long getNextStateId();

  IState getFromState();

  String getInputName();
}
