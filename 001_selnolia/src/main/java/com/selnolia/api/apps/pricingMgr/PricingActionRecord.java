package com.selnolia.api.apps.pricingMgr;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Record of one action of a cart pricing rule or coupon: the discount it gave (or the error it
 * reported) and the rule it came from. The cart pricer collects these in its state and hands them
 * to the cart; the order keeps them in its discount log.
 * <p>
 * Discount types: 0 a discount on the cart or on part of a line, 1 a discount on the whole line
 * quantity, 2 an error (the rule could not be applied; see getErrorString). Rule categories: 10
 * pricing, 20 shipping. Amounts are positive for a reduction.
 */
public class PricingActionRecord implements Serializable {

  public static final int DISCOUNT_TYPE_PARTIAL = 0;

  public static final int DISCOUNT_TYPE_WHOLE_LINE = 1;

  public static final int DISCOUNT_TYPE_ERROR = 2;

  private int discountType;
  private long ruleKey;
  private long ruleType;
  private long ruleCategory = 10L;
  private String ruleName;
  private String ruleDescription;
  private boolean isCoupon;
  private boolean isAbsolute;
  private String errorString;
  private String sku;
  private int quantityAppliedTo;
  private double absoluteDiscount;
  private double percentDiscount;
  private boolean isFlatFee;
  private double flatFee;
  private String couponID;
  private BigDecimal distributedDiscount;

  public PricingActionRecord(int discountType, long ruleKey, long ruleType, String ruleName, String ruleDescription,
      boolean isCoupon, boolean isAbsolute, String errorString, String sku, int quantityAppliedTo,
      double absoluteDiscount, double percentDiscount) {
    this.discountType = discountType;
    this.ruleKey = ruleKey;
    this.ruleType = ruleType;
    this.ruleName = ruleName;
    this.ruleDescription = ruleDescription;
    this.isCoupon = isCoupon;
    this.isAbsolute = isAbsolute;
    this.errorString = errorString;
    this.sku = sku;
    this.quantityAppliedTo = quantityAppliedTo;
    this.absoluteDiscount = absoluteDiscount;
    this.percentDiscount = percentDiscount;
  }

  public PricingActionRecord(int discountType, long ruleKey, long ruleType, long ruleCategory, String ruleName,
      String ruleDescription, boolean isCoupon, boolean isAbsolute, String errorString, String sku,
      int quantityAppliedTo, double absoluteDiscount, double percentDiscount, boolean isFlatFee, double flatFee,
      String couponID) {
    this(discountType, ruleKey, ruleType, ruleName, ruleDescription, isCoupon, isAbsolute, errorString, sku,
        quantityAppliedTo, absoluteDiscount, percentDiscount);
    this.ruleCategory = ruleCategory;
    this.isFlatFee = isFlatFee;
    this.flatFee = flatFee;
    this.couponID = couponID;
  }

  /**
   * A copy of a record distributed to one line item: distributedDiscount is the part of the
   * record's discount that line item carries.
   */
  public PricingActionRecord(int discountType, long ruleKey, long ruleType, long ruleCategory, String ruleName,
      String ruleDescription, boolean isCoupon, boolean isAbsolute, String errorString, String sku,
      int quantityAppliedTo, double absoluteDiscount, double percentDiscount, boolean isFlatFee, double flatFee,
      String couponID, BigDecimal distributedDiscount) {
    this(discountType, ruleKey, ruleType, ruleCategory, ruleName, ruleDescription, isCoupon, isAbsolute, errorString,
        sku, quantityAppliedTo, absoluteDiscount, percentDiscount, isFlatFee, flatFee, couponID);
    this.distributedDiscount = distributedDiscount;
  }

  public int getDiscountType() {
    return discountType;
  }

  public long getRuleKey() {
    return ruleKey;
  }

  public long getRuleType() {
    return ruleType;
  }

  public long getRuleCategory() {
    return ruleCategory;
  }

  public String getRuleName() {
    return ruleName;
  }

  public String getRuleDescription() {
    return ruleDescription;
  }

  public boolean getIsCoupon() {
    return isCoupon;
  }

  public boolean getIsAbsolute() {
    return isAbsolute;
  }

  public String getErrorString() {
    return errorString;
  }

  public String getSku() {
    return sku;
  }

  public int getQuantityAppliedTo() {
    return quantityAppliedTo;
  }

  public double getAbsoluteDiscount() {
    return absoluteDiscount;
  }

  public void setAbsoluteDiscount(double absoluteDiscount) {
    this.absoluteDiscount = absoluteDiscount;
  }

  public double getPercentDiscount() {
    return percentDiscount;
  }

  public boolean getIsFlatFee() {
    return isFlatFee;
  }

  public double getFlatFee() {
    return flatFee;
  }

  public String getCouponID() {
    return couponID;
  }

  public BigDecimal getDistributedDiscount() {
    return distributedDiscount;
  }

  public String toString() {
    return "PricingActionRecord[type=" + discountType + ", rule=" + ruleName + ", category=" + ruleCategory + ", sku="
        + sku + ", coupon=" + couponID + ", qty=" + quantityAppliedTo + ", abs=" + absoluteDiscount + ", pct="
        + percentDiscount + (errorString != null && errorString.length() > 0 ? ", error=" + errorString : "") + "]";
  }
}
