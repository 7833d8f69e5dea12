package com.selnolia.api.apps.profileMgr.paymentAccounts;

import com.selnolia.bean.simple.IRdAccountTransaction;

/**
 * Finds the transactions of payment accounts.
 */
public interface IPaymentAccountsMgr {

  /**
   * The hold transaction the approval request placed on the account; null when there is none.
   */
  public IRdAccountTransaction getApprovalRequestHoldTransaction(Long approvalRequestKey, Long paymentAccountKey)
      throws PaymentAccountException;
}
