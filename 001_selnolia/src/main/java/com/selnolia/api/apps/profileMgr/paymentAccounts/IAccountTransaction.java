package com.selnolia.api.apps.profileMgr.paymentAccounts;

import com.selnolia.bean.simple.IRdAccountTransaction;

/**
 * A transaction of a payment account (credit, debit, hold or settlement).
 */
public interface IAccountTransaction {

  public IRdAccountTransaction getDataBean();
}
