package com.selnolia.api.i18nbase;

import java.util.Locale;

/**
 * The locale and currency of the current thread (a request or a program).
 */
public class I18NContext {

  private Locale m_locale;
  private Long m_currencyCode;

  I18NContext(Locale locale, Long currencyCode) {
    m_locale = locale;
    m_currencyCode = currencyCode;
  }

  public Locale getSelnoliaLocale() {
    return m_locale;
  }

  public void setSelnoliaLocale(Locale locale) {
    m_locale = locale;
  }

  public Long getCurrencyCode() {
    return m_currencyCode;
  }

  public void setCurrencyCode(Long currencyCode) {
    m_currencyCode = currencyCode;
  }
}
