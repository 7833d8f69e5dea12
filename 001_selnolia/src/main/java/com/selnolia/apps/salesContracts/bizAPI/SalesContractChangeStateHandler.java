package com.selnolia.apps.salesContracts.bizAPI;

import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.SalesContractBean;

import java.util.Hashtable;

/**
 * Sales contract state machine action, last of an input's actions: puts the contract in the
 * input's next state and saves it, with what the input's other actions changed (ordered
 * quantities, fulfilled lines).
 */
public class SalesContractChangeStateHandler implements IActionHandler {

  public void performInputAction(IInput input, Object obj, IRdUser user, Hashtable ht)
      throws InputFailedException {
    SalesContract contract = (SalesContract) obj;
    try {
      SalesContractBean bean = (SalesContractBean) contract.getDataBean();
      bean.setSalesContractStatus(input.getNextStateId());
      bean.setUpdatedBy(user.getUserKey());
      contract.save();
    } catch (ICCException e) {
      throw new InputFailedException(e);
    }
  }
}
