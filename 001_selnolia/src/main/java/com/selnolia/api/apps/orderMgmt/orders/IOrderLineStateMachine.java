/*
 * Extends the generic state machine with order line operations keyed by a state code and an input
 * code: fetching the input, checking that it is valid in that state, and setting a line to a given
 * state for a user.
 */
package com.selnolia.api.apps.orderMgmt.orders;

import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.IStateMachine;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccOrderLineItem;

/**
 * The state machine of order lines.
 */
public interface IOrderLineStateMachine extends IStateMachine {

  IInput getInput(Long stateCode, Long input);

  boolean isValidInput(Long stateCode, Long input);

  void setGivenState(Long new_state, IAccOrderLineItem olib, Long userKey) throws ICCException;
}
