package com.selnolia.api.apps.pricingMgr.coupons;

import java.io.Serializable;

/**
 * A SKU a cart contents rule requires in the cart, with the quantity required for one match.
 */
public class PricingCartContent implements Serializable {

  private String sku;
  private long quantity;

  public PricingCartContent(String sku, long quantity) {
    this.sku = sku;
    this.quantity = (quantity < 1) ? 1 : quantity;
  }

  public String getSku() {
    return sku;
  }

  public long getQuantity() {
    return quantity;
  }
}
