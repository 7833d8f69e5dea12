package com.selnolia.api.apps.appUtils.util;

import com.selnolia.api.apps.appUtils.FormattingUtils;

import java.math.BigDecimal;

/**
 * Formats prices as plain numbers with the list price precision (preference
 * Application.listPriceDecimalPrecision), without currency: 1234.5 gives "1234.50".
 */
public class PriceFormat {

  public PriceFormat() {
  }

  public String formatPriceSansCurrencyCode(double price) {
    return FormattingUtils.formatPriceWithoutCurrency(BigDecimal.valueOf(price), FormattingUtils.getListPriceDecimalPrecision());
  }

  public String formatPriceSansCurrencyCode(BigDecimal price) {
    return FormattingUtils.formatPriceWithoutCurrency(price, FormattingUtils.getListPriceDecimalPrecision());
  }
}
