package com.selnolia.api.appservices.stateMachine;

import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * Chooses the input that moves an object on from a transitional state.
 */
public interface IInputGuide {

  /**
   * @return the id of the next input, or null or a negative id to stop
   */
  Long getNextInput(IInput performedInput, IState state, Object obj, IRdUser user, Hashtable ht)
      throws StateMachineException;
}
