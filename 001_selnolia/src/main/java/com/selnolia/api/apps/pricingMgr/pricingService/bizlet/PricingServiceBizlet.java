/*
 * Declares three request-reply operations of the pricing service: validate a coupon, price a cart
 * and price a catalog line. Each takes a bean and returns a bean, and each may throw ICCException.
 */
package com.selnolia.api.apps.pricingMgr.pricingService.bizlet;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.CouponValidationBean;
import com.selnolia.bean.simple.PricingCartServiceReplyBean;
import com.selnolia.bean.simple.PricingCartServiceRequestBean;
import com.selnolia.bean.simple.PricingLineServiceReplyBean;
import com.selnolia.bean.simple.PricingLineServiceRequestBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * Pricing service: prices catalog lines and carts, and validates coupons, for callers outside the
 * web screens.
 */
public interface PricingServiceBizlet extends Bizlet {

  /**
   * Takes and returns the same bean type, so the validation result comes back in a
   * CouponValidationBean rather than in a separate reply type.
   */
  public CouponValidationBean validateCoupon(CouponValidationBean couponValidationBean) throws ICCException;

  public PricingCartServiceReplyBean getCartPrice(PricingCartServiceRequestBean pricingCartServiceRequestBean)
      throws ICCException;

  public PricingLineServiceReplyBean getCatalogPrice(PricingLineServiceRequestBean pricingLineServiceRequestBean)
      throws ICCException;
}
