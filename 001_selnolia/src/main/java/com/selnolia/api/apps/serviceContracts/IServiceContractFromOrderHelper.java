package com.selnolia.api.apps.serviceContracts;

import com.selnolia.bean.simple.IAccOrderShipmentUpdate;

/**
 * Creates and updates service contracts from the lines of orders.
 */
public interface IServiceContractFromOrderHelper {

  void createServiceContracts() throws ServiceContractAPIException;

  void processOrderRejectedByERPEvent() throws ServiceContractAPIException;

  void processOrderShipmentUpdate(IAccOrderShipmentUpdate orderShipmentUpdate) throws ServiceContractAPIException;
}
