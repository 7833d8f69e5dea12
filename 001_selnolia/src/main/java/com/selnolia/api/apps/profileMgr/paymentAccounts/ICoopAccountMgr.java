package com.selnolia.api.apps.profileMgr.paymentAccounts;

/**
 * Manages the coop accounts (implemented by
 * com.selnolia.apps.profileMgr.paymentAccounts.bizAPI.CoopAccountMgr).
 */
public interface ICoopAccountMgr {

  /**
   * Creates or updates the coop accounts of an uploaded file (one account to a line: partner key,
   * partner name, account key, account name, base amount, currency, available date, expiration
   * date).
   */
  public ICoopAccountUploadResults uploadAccounts(String fileId) throws PaymentAccountException;
}
