package com.selnolia.api.appservices.payment;

import java.sql.Timestamp;

/**
 * Payment helpers that need no order: card number masking and checks, expiration dates and the
 * gateway settings of a partner.
 */
public interface IPaymentHelper {

  /** The number with all but its last four characters replaced by 'X'. */
  String getMaskedCreditCardNumber(String cardNumber);

  boolean isValidCreditCardNumberFormat(String cardNumber, Long cardType);

  boolean isCVNumberRequiredForPartner(Long partnerKey);

  boolean isPaymentGatewayConfiguredForPartner(Long partnerKey);

  /**
   * The first day of the month (0 for January) of the year, at midnight.
   */
  Timestamp calculateExpirationDate(int month, int year);
}
