package com.selnolia.api.apps.profileMgr.paymentAccounts;

import com.selnolia.bean.simple.IAccPaymentAccount;

import java.math.BigDecimal;

/**
 * A payment account of a partner (coop or MDF account).
 */
public interface IPaymentAccount {

  /**
   * Whether the account accrues points instead of currency amounts.
   */
  public boolean usesPoints();

  /**
   * The account's bean.
   */
  public IAccPaymentAccount getDataBean();

  /**
   * Stores the account and the transactions made on it.
   */
  public void save() throws PaymentAccountException;

  /**
   * The account type code (1 coop, 2 MDF).
   */
  public Long getAccountType();

  /**
   * Credits (isCredit) or debits the amount, given in currencyKey, and stores the transaction.
   */
  public void updateBalance(BigDecimal amount, Long currencyKey, boolean isCredit, String description)
      throws PaymentAccountException;

  /**
   * Holds the amount for a preapproval (approval request): lowers the available balance.
   */
  public void placePreapprovalHold(Long approvalRequestKey, BigDecimal amount, Long currencyKey, String description)
      throws PaymentAccountException;

  /**
   * Releases (part of) a preapproval hold.
   */
  public void reversePreapprovalHold(Long approvalRequestKey, BigDecimal amount, Long currencyKey, String description)
      throws PaymentAccountException;

  /**
   * Holds the amount for a claim (activity request).
   */
  public void placeClaimHold(Long activityReqKey, BigDecimal amount, Long currencyKey, String description)
      throws PaymentAccountException;

  /**
   * Releases (part of) a claim hold.
   */
  public void reverseClaimHold(Long activityReqKey, BigDecimal amount, Long currencyKey, String description)
      throws PaymentAccountException;
}
