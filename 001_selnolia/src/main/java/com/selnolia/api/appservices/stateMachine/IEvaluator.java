package com.selnolia.api.appservices.stateMachine;

import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * Decides whether an input may be performed on an object by a user (named in the input's
 * evaluator element).
 */
public interface IEvaluator {

  boolean canPerformInput(IInput input, Object obj, IRdUser user, Hashtable ht);
}
