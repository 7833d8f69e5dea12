package com.selnolia.api.apps.appUtils;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;

import java.math.BigDecimal;

/**
 * Converts amounts from one currency to another (currency codes of the Currency lookup). Rates
 * are the preferences Currency.ExchangeRate.&lt;from&gt;.&lt;to&gt; (amount in "to" for one unit of
 * "from"); the same currency converts 1:1, and a pair without rate is refused.
 */
public class CurrencyConverter {

  private final Long m_fromCurrency;
  private final Long m_toCurrency;

  public CurrencyConverter(Long fromCurrency, Long toCurrency) {
    m_fromCurrency = fromCurrency;
    m_toCurrency = toCurrency;
  }

  public BigDecimal convert(BigDecimal amount) throws ICCException {
    if (amount == null || m_fromCurrency == null || m_toCurrency == null || m_fromCurrency.equals(m_toCurrency)) {
      return amount;
    }
    return amount.multiply(getRate());
  }

  private BigDecimal getRate() throws ICCException {
    String key = "Currency.ExchangeRate." + m_fromCurrency + "." + m_toCurrency;
    String rate = LegacyPreferences.getString(key, null);
    if (rate != null) {
      try {
        return new BigDecimal(rate.trim());
      } catch (NumberFormatException e) {
        throw new ICCException("Invalid exchange rate " + key + "=" + rate);
      }
    }
    String inverse = LegacyPreferences.getString("Currency.ExchangeRate." + m_toCurrency + "." + m_fromCurrency, null);
    if (inverse != null) {
      try {
        return BigDecimal.ONE.divide(new BigDecimal(inverse.trim()), 10, BigDecimal.ROUND_HALF_UP);
      } catch (RuntimeException e) {
        throw new ICCException("Invalid exchange rate for " + m_toCurrency + " to " + m_fromCurrency);
      }
    }
    throw new ICCException("No exchange rate from currency " + m_fromCurrency + " to " + m_toCurrency);
  }
}
