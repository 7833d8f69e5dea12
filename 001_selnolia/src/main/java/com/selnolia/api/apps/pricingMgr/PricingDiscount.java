package com.selnolia.api.apps.pricingMgr;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A discount on a line item, from a pricing rule of a price list or from a cart pricing rule.
 * Amounts are signed like price list adjustments: a reduction is negative. The percentage is of
 * the base price (-10 is ten percent off), the absolute amount is per unit. Category 10 is a
 * pricing discount, 20 a shipping discount (which does not change the item's price).
 */
public class PricingDiscount implements Serializable, Cloneable {

  /** Discount category of a pricing discount. */
  public static final int CATEGORY_PRICING = 10;

  /** Discount category of a shipping discount. */
  public static final int CATEGORY_SHIPPING = 20;

  private double percentDiscount;
  private double absoluteDiscount;
  private int quantityAppliedTo = 0;
  private String ruleName;
  private String ruleDescription;
  private int discountCategory = CATEGORY_PRICING;
  private String sku;
  private Long priceListKey;
  private Long supplierID;
  private Timestamp startDate;
  private Timestamp endDate;

  public PricingDiscount(double percentDiscount, double absoluteDiscount) {
    this.percentDiscount = percentDiscount;
    this.absoluteDiscount = absoluteDiscount;
  }

  /**
   * @param quantityAppliedTo the number of units the discount applies to, 0 for all of them
   */
  public PricingDiscount(double percentDiscount, double absoluteDiscount, int quantityAppliedTo, String ruleName,
      String ruleDescription, int discountCategory) {
    this(percentDiscount, absoluteDiscount);
    this.quantityAppliedTo = quantityAppliedTo;
    this.ruleName = ruleName;
    this.ruleDescription = ruleDescription;
    this.discountCategory = discountCategory;
  }

  public double getPercentDiscount() {
    return percentDiscount;
  }

  public void setPercentDiscount(double percentDiscount) {
    this.percentDiscount = percentDiscount;
  }

  public double getAbsoluteDiscount() {
    return absoluteDiscount;
  }

  public void setAbsoluteDiscount(double absoluteDiscount) {
    this.absoluteDiscount = absoluteDiscount;
  }

  public boolean getIsAbsolute() {
    return absoluteDiscount != 0.0;
  }

  public boolean getIsPercentage() {
    return percentDiscount != 0.0;
  }

  /** @return 1 for a percentage discount, 0 for an absolute one */
  public int getDiscountType() {
    return getIsPercentage() ? 1 : 0;
  }

  /** @return the percentage of a percentage discount, else the absolute amount */
  public double getAmount() {
    return getIsPercentage() ? percentDiscount : absoluteDiscount;
  }

  public int getQuantityAppliedTo() {
    return quantityAppliedTo;
  }

  public void setQuantityAppliedTo(int quantityAppliedTo) {
    this.quantityAppliedTo = quantityAppliedTo;
  }

  public String getRuleName() {
    return ruleName;
  }

  public String getRuleDescription() {
    return ruleDescription;
  }

  public int getDiscountCategory() {
    return discountCategory;
  }

  public String getSku() {
    return sku;
  }

  public void setSku(String sku) {
    this.sku = sku;
  }

  public Long getPriceListKey() {
    return priceListKey;
  }

  public void setPriceListKey(Long priceListKey) {
    this.priceListKey = priceListKey;
  }

  public Long getSupplierID() {
    return supplierID;
  }

  public void setSupplierID(Long supplierID) {
    this.supplierID = supplierID;
  }

  public Timestamp getStartDate() {
    return startDate;
  }

  public void setStartDate(Timestamp startDate) {
    this.startDate = startDate;
  }

  public Timestamp getEndDate() {
    return endDate;
  }

  public void setEndDate(Timestamp endDate) {
    this.endDate = endDate;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
