package com.selnolia.api.appservices.rulesEngine;

/**
 * An action a rule performs on the state.
 */
public interface IAction {

    void perform(IState state);
}
