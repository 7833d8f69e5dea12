package com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans;

import java.io.Serializable;
import java.util.Vector;

/**
 * The price list headers offered for assignment to a partner (PriceListHeaderExtBean objects).
 */
public class PriceListHeaderListExtBean implements Serializable {

  private Vector headers = new Vector();

  public PriceListHeaderListExtBean() {
  }

  public void add(PriceListHeaderExtBean header) {
    headers.add(header);
  }

  public Vector getPriceListHeaderVector() {
    return headers;
  }
}
