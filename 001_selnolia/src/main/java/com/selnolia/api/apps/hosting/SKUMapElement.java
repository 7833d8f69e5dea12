package com.selnolia.api.apps.hosting;

/**
 * A SKU under a SKU authority (manufacturer or buyer), and the storefront SKU it maps to once
 * SKUMappingAPI.find has looked it up.
 */
public class SKUMapElement {

  protected String sku;
  protected String skuAuthority;
  protected String mappedSKU;

  public SKUMapElement(String sku, String skuAuthority) {
    this.sku = sku;
    this.skuAuthority = skuAuthority;
  }

  /** Null when no mapping exists. */
  public String getMappedSKU() {
    return mappedSKU;
  }
}
