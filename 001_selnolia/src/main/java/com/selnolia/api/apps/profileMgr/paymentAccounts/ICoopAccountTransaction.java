package com.selnolia.api.apps.profileMgr.paymentAccounts;

/**
 * A transaction of a coop account, found by its AccountTransactionKey.
 */
public interface ICoopAccountTransaction extends IAccountTransaction {
}
