package com.selnolia.api.apps.serviceContracts;

import java.util.List;

/**
 * Gives the service contracts of deleted users to another owner.
 */
public interface IServiceContractRecoveryHelper {

  /**
   * @param contractKeys the keys (Long) of the contracts
   */
  void recoverServiceContracts(List contractKeys, Long newOwnerKey) throws ServiceContractAPIException;
}
