package com.selnolia.api.apps.pricingMgr;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The unit price of a SKU for a range of quantities (a quantity tier) in a price list.
 */
public class PriceLineTieredRuleInfo implements Serializable {

  private Long priceListKey;
  private String sku;
  private BigDecimal unitPrice;
  private Long minQuantity;
  private Long maxQuantity;

  /**
   * @param maxQuantity the last quantity of the tier, null when the tier has no upper bound
   */
  public PriceLineTieredRuleInfo(Long priceListKey, String sku, BigDecimal unitPrice, Long minQuantity,
      Long maxQuantity) {
    this.priceListKey = priceListKey;
    this.sku = sku;
    this.unitPrice = unitPrice;
    this.minQuantity = minQuantity;
    this.maxQuantity = maxQuantity;
  }

  public Long getPriceListKey() {
    return priceListKey;
  }

  public String getSKU() {
    return sku;
  }

  public BigDecimal getUnitPrice() {
    return unitPrice;
  }

  public Long getMinQuantity() {
    return minQuantity;
  }

  public Long getMaxQuantity() {
    return maxQuantity;
  }
}
