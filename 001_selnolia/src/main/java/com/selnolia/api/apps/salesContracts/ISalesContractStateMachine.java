package com.selnolia.api.apps.salesContracts;

import com.selnolia.api.appservices.stateMachine.IStateMachine;

/**
 * The state machine of sales contracts.
 */
public interface ISalesContractStateMachine extends IStateMachine {
}
