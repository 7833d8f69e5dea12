/*
 * Adds to the generic state machine a way to fetch a service contract's first starting state.
 */
package com.selnolia.api.apps.serviceContracts;

import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.IStateMachine;

/**
 * The state machine of service contracts.
 */
public interface IServiceContractStateMachine extends IStateMachine {

  /**
   * Fails with the service contract exception type.
   */
  IState getFirstStartingState() throws ServiceContractAPIException;
}
