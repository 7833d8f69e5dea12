package com.selnolia.api.apps.pricingMgr.coupons;

import com.selnolia.api.apps.pricingMgr.PricingCart;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.pricingMgr.cartpricer.bizAPI.BizPricingCartRule;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Looks up coupons: the cart pricing rules that have a coupon ID.
 */
public class CouponsAPI {

  private static final Logger LOG = LogManager.getLogger(CouponsAPI.class);

  private CouponsAPI() {
  }

  /**
   * @return the coupon with the ID (compared ignoring case), null when there is none
   */
  public static IRdBizCoupon getCoupon(String couponID) throws ICCException {
    if (couponID == null || couponID.trim().length() == 0) {
      return null;
    }
    IDsQuery query = QueryHelper.newWhereClause("CouponID", DsQueryOperators.EQUALS_IGNORE_CASE, couponID.trim());
    ArrayList coupons = BizPricingCartRule.restore(query);
    return (coupons.size() == 0) ? null : (IRdBizCoupon) coupons.get(0);
  }

  /**
   * The coupons entered in the cart (its coupon line items, whose SKU is the coupon ID) that the
   * cart's owner may use in the cart's currency and customer type.
   *
   * @param itemRules true for the item level coupons (cart contents and item quantity), false for
   *        the order level ones (cart total)
   * @return IRdBizCoupon objects, in the order of the coupon lines
   */
  public static ArrayList getAllCoupons(boolean itemRules, PricingCart cart) throws ICCException {
    ArrayList result = new ArrayList();
    Vector couponLines = cart.getCouponLineItems();
    if (couponLines == null) {
      return result;
    }
    for (int i = 0; i < couponLines.size(); i++) {
      String couponID = ((PricingLineItem) couponLines.get(i)).getSKU();
      BizPricingCartRule coupon = (BizPricingCartRule) getCoupon(couponID);
      if (coupon == null) {
        LOG.debug("no coupon " + couponID);
        continue;
      }
      int status = coupon.isValid(cart.getCurrency(), cart.getCustomerType(), cart.getUserKey());
      if (status != IRdBizCoupon.VALID) {
        LOG.debug("coupon " + couponID + " not usable in this cart, status " + status);
        continue;
      }
      if (coupon.isItemRule() == itemRules) {
        result.add(coupon);
      }
    }
    return result;
  }
}
