package com.selnolia.api.apps.profileMgr.paymentAccounts;

/**
 * A market development fund account of a partner (implemented by
 * com.selnolia.apps.profileMgr.paymentAccounts.bizAPI.MDFAccount).
 */
public interface IMDFAccount extends IPaymentAccount {
}
