package com.selnolia.api.apps.profileMgr.paymentAccounts;

/**
 * A transaction of an MDF (market development fund) account, found by its AccountTransactionKey.
 */
public interface IMDFAccountTransaction extends IAccountTransaction {
}
