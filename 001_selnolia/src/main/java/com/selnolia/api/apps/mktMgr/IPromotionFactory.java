package com.selnolia.api.apps.mktMgr;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.PromotionBean;

/**
 * Creates and reads promotions.
 */
public interface IPromotionFactory {

  /**
   * Stores a new promotion of the bean for the seller partner (storefront), owned by the user.
   */
  public IPromotion createPromotion(PromotionBean promoBean, Long partnerKey, Long userKey) throws ICCException;

  public IPromotion getPromotion(Long promotionKey) throws ICCException;
}
