package com.selnolia.api.apps.pricingMgr.coupons;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A cart pricing rule as stored: a coupon when it has a coupon ID (it then applies only when the
 * coupon is entered in the cart), else a rule the cart pricer applies to every cart.
 */
public interface IRdBizCoupon {

  /** Coupon valid. */
  public static final int VALID = 0;
  /** No such coupon. */
  public static final int INVALID = 10;
  /** Expired or not yet effective. */
  public static final int NOT_EFFECTIVE = 20;
  /** The coupon has no action. */
  public static final int NO_ACTION = 30;
  /** The coupon has no rule category or rule type. */
  public static final int NO_RULE = 40;
  /** The coupon is for another customer type. */
  public static final int CUSTOMER_TYPE_MISMATCH = 50;
  /** The coupon is for another currency. */
  public static final int CURRENCY_MISMATCH = 60;
  /** The coupon is not enabled. */
  public static final int NOT_ENABLED = 70;
  /** The coupon is assigned to users and the user is not one of them. */
  public static final int NOT_ASSIGNED = 80;

  public String getCouponID();

  public Long getPricingRuleKey();

  public String getRuleName();

  /** 10: pricing coupon, 20: shipping coupon. */
  public Long getRuleCategory();

  /** 10: cart contents, 20: cart total, 50: item quantity. */
  public long getRuleType();

  public String getRuleDescription();

  public boolean getExclusivityFlag();

  /** 10: all the listed SKUs must be in the cart, otherwise any of them. */
  public Long getSkuOperatorCode();

  public String getTargetSku();

  /** @return the IRdBizPricingCartAction objects of the coupon */
  public ArrayList getCartActions();

  public Timestamp getStartDate();

  public Timestamp getEndDate();

  /**
   * @return the SKUs a cart contents rule requires (PricingCartContent objects), empty for other
   *         rules
   */
  public ArrayList getCartContents();

  /**
   * @return VALID or the reason the coupon cannot be used by the user in the currency and
   *         customer type given (null means any)
   */
  public int isValid(Long currencyCode, Long customerType, Long userKey);
}
