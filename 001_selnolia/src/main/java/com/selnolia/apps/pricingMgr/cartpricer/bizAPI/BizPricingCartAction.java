/*
 * Holds one action row (tier) of a cart pricing rule as a read-only value. The constructor copies
 * the PricingCartActionBean once and fills in defaults, so only the apply type code can still read
 * back as null.
 */
package com.selnolia.apps.pricingMgr.cartpricer.bizAPI;

import com.selnolia.api.apps.pricingMgr.cartpricer.IRdBizPricingCartAction;
import com.selnolia.bean.simple.PricingCartActionBean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A stored action (tier) of a cart pricing rule or coupon.
 */
public class BizPricingCartAction implements IRdBizPricingCartAction, Serializable {

  private Long applyTypeCode;
  private BigDecimal discountAmount;
  private boolean isAbsolute;
  private boolean isFlatFee;
  private BigDecimal cartTotalPrice;
  private Long skuTotalQty;

  public BizPricingCartAction(PricingCartActionBean bean) {
    applyTypeCode = bean.getApplyTypeCode();
    discountAmount = bean.getDiscountAmount();
    // Only Boolean.TRUE sets these flags; a null or false value on the bean becomes false.
    isAbsolute = Boolean.TRUE.equals(bean.getIsAbsolute());
    isFlatFee = Boolean.TRUE.equals(bean.getIsFlatFee());
    // A missing cart total or SKU quantity is stored as zero, so the getters never return null for
    // these thresholds.
    cartTotalPrice = (bean.getCartTotalPrice() == null) ? BigDecimal.ZERO : bean.getCartTotalPrice();
    skuTotalQty = (bean.getSkuTotalQty() == null) ? new Long(0L) : bean.getSkuTotalQty();
  }

  public Long getApplyTypeCode() {
    return applyTypeCode;
  }

  public BigDecimal getDiscountAmount() {
    // The field may still hold null, but callers read it as zero.
    return (discountAmount == null) ? BigDecimal.ZERO : discountAmount;
  }

  public boolean getIsAbsolute() {
    return isAbsolute;
  }

  public boolean getIsFlatFee() {
    return isFlatFee;
  }

  public BigDecimal getCartTotalPrice() {
    return cartTotalPrice;
  }

  public Long getSkuTotalQty() {
    return skuTotalQty;
  }
}
