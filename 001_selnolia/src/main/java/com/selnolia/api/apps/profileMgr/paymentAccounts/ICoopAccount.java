package com.selnolia.api.apps.profileMgr.paymentAccounts;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * A coop account of a partner: accrues a percentage (CoopPercentage of the partner) of the base
 * amounts of purchases, up to the partner's CoopAccountMax (implemented by
 * com.selnolia.apps.profileMgr.paymentAccounts.bizAPI.CoopAccount).
 */
public interface ICoopAccount extends IPaymentAccount {

  public void createNewAccount(Long currencyKey, BigDecimal baseAmount, Long trxCurrencyKey, String description,
      Timestamp availableDate, Timestamp expirationDate, Long partnerKey) throws PaymentAccountException;

  public void updateBalanceFromBaseAmount(BigDecimal baseAmount, Long currencyKey) throws PaymentAccountException;
}
