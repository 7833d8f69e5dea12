package com.selnolia.api.apps.serviceContracts;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListFactory;

import java.util.Vector;

/**
 * The factory of service contracts (list type 120).
 */
public interface IServiceContractFactory extends IOrderInquiryListFactory {

  /**
   * The contract when it is owned by one of the (deleted) users; read without access checks, so
   * that the contracts of deleted users can be recovered.
   */
  IServiceContract getServiceContractForDeletedUser(Long contractKey, Vector deletedUserKeys)
      throws InquiryListAPIException;

  /** Drops the copy of the contract that the session keeps while it is being changed. */
  void removeServiceContractFromSession(Long contractKey);
}
