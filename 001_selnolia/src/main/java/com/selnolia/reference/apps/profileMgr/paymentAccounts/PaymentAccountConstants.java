package com.selnolia.reference.apps.profileMgr.paymentAccounts;

/**
 * Codes of the payment accounts (lookups PaymentAccountType, PaymentAccountStatus and
 * AccountTransactionReferenceType).
 */
public interface PaymentAccountConstants {

  public static final Long ACCOUNT_TYPE_COOP = new Long(1);
  public static final Long ACCOUNT_TYPE_MDF = new Long(2);

  public static final Long ACCOUNT_STATUS_ACTIVE = new Long(1);

  public static final Long TRX_REF_TYPE_BALANCE_UPDATE = new Long(1);

  /** Transaction holding or releasing funds for a preapproval (approval request); reference key: the request. */
  public static final Long TRX_REF_TYPE_PREAPPROVAL_HOLD = new Long(2);

  /** Transaction holding or releasing funds for a claim; reference key: the activity request. */
  public static final Long TRX_REF_TYPE_CLAIM_HOLD = new Long(3);
}
