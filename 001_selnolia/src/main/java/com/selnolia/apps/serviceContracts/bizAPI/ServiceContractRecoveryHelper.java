package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.apps.serviceContracts.IServiceContractRecoveryHelper;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.api.exception.ICCException;

import java.util.List;

/**
 * Gives the service contracts of deleted users to another owner: each contract is read without
 * access checks, given the new owner (with the owner's profile on its headers and lines) and saved.
 */
public class ServiceContractRecoveryHelper implements IServiceContractRecoveryHelper {

  public void recoverServiceContracts(List contractKeys, Long newOwnerKey) throws ServiceContractAPIException {
    ServiceContractFactory factory = new ServiceContractFactory();
    for (int i = 0; i < contractKeys.size(); i++) {
      Long key = (Long) contractKeys.get(i);
      try {
        IServiceContract contract = factory.getServiceContractFromDBWithAccessCheckDisabled(key);
        ServiceContract sc = (ServiceContract) contract;
        sc.changeOwner(sc.getDataBean().getOwnedBy(), newOwnerKey);
        sc.saveHard();
      } catch (ServiceContractAPIException e) {
        throw e;
      } catch (ICCException e) {
        throw new ServiceContractAPIException(e);
      }
    }
  }
}
