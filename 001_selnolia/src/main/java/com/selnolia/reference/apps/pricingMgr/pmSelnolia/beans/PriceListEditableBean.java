package com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans;

import java.io.Serializable;
import java.util.Vector;

/**
 * A price list being edited in the session (attribute "priceList"): the price lines shown, after
 * the screen's filter, as PriceLineExtBean objects.
 */
public class PriceListEditableBean implements Serializable {

  private Long priceListKey;
  private Vector filteredPriceLines;

  public PriceListEditableBean(Long priceListKey, Vector filteredPriceLines) {
    this.priceListKey = priceListKey;
    this.filteredPriceLines = (filteredPriceLines == null) ? new Vector() : filteredPriceLines;
  }

  public Long getPriceListKey() {
    return priceListKey;
  }

  public Vector getFilteredPriceLineListExtVector() {
    return filteredPriceLines;
  }
}
