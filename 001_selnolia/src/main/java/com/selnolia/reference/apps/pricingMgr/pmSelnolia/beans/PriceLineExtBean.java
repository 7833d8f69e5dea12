package com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans;

import java.io.Serializable;

/**
 * A price line of a price list being edited, as the product category filters see it: its SKU and
 * the product it prices.
 */
public class PriceLineExtBean implements Serializable {

  private String sku;
  private String productID;

  public PriceLineExtBean(String sku, String productID) {
    this.sku = sku;
    this.productID = productID;
  }

  public String getSKU() {
    return sku;
  }

  public String getProductID() {
    return productID;
  }
}
