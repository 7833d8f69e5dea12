package com.selnolia.api.appservices.stateMachine;

import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

/**
 * An action an input runs on the object it is performed on (named in the input's action handler
 * list and created through the object map).
 */
public interface IActionHandler {

  void performInputAction(IInput input, Object obj, IRdUser user, Hashtable ht)
      throws InputFailedException;
}
