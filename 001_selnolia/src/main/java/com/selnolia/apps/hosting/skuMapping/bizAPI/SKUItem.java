package com.selnolia.apps.hosting.skuMapping.bizAPI;

/**
 * One line of a SKU mapping file: status, SKU, SKU authority and the SKU the storefront maps it
 * to.
 */
public class SKUItem {

  protected String status;
  protected String sku;
  protected String skuAuthority;
  protected String mappedSku;

  /** An item of a line with too few fields. */
  public SKUItem() {
  }

  public SKUItem(String status, String sku, String skuAuthority, String mappedSku) {
    this.status = status;
    this.sku = sku;
    this.skuAuthority = skuAuthority;
    this.mappedSku = mappedSku;
  }

  public String getSKU() {
    return sku;
  }

  public String getSKUAuthority() {
    return skuAuthority;
  }

  public String getMapped_SKU() {
    return mappedSku;
  }

  public String toString() {
    return "SKUItem[status=" + status + ", SKU=" + sku + ", SKUAuthority=" + skuAuthority
        + ", mappedSKU=" + mappedSku + "]";
  }
}
