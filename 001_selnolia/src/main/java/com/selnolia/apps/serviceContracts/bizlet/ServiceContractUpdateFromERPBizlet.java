package com.selnolia.apps.serviceContracts.bizlet;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.ServiceContractBean;
import com.selnolia.bean.simple.ServiceContractStatusUpdateBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * Service the ERP calls to move a service contract through its state machine.
 */
public interface ServiceContractUpdateFromERPBizlet extends Bizlet {

  /** Performs the status input of the message on the contract and gives the contract back. */
  ServiceContractBean updateStatus(ServiceContractStatusUpdateBean serviceContractStatusUpdateBean)
      throws ICCException;
}
