package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.ServiceContractBean;

import java.util.Hashtable;

/**
 * Service contract state machine action, last of an input's actions: puts the contract in the
 * input's next state and writes it (ServiceContract.saveHard, committing its transaction).
 */
public class ServiceContractChangeStateHandler implements IActionHandler {

  public void performInputAction(IInput input, Object obj, IRdUser user, Hashtable ht)
      throws InputFailedException {
    ServiceContract contract = (ServiceContract) obj;
    try {
      ServiceContractBean bean = (ServiceContractBean) contract.getDataBean();
      bean.setServiceContractStatus(input.getNextStateId());
      bean.setUpdatedBy(user.getUserKey());
      contract.saveHard();
      // the transaction the contract was given for the input is committed here: callers of an
      // input neither save nor commit afterwards
      ITransaction transaction = contract.getTransaction();
      if (transaction != null) {
        transaction.commit();
        contract.setTransaction(null);
      }
    } catch (ICCException e) {
      throw new InputFailedException(e);
    }
  }
}
