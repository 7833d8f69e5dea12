/*
 * Builds Promotion objects for IPromotionFactory. createPromotion wraps a bean for a partner and a
 * user, and getPromotion builds one from a key. Each call returns a new instance.
 */
package com.selnolia.apps.mktMgr.bizAPI;

import com.selnolia.api.apps.mktMgr.IPromotion;
import com.selnolia.api.apps.mktMgr.IPromotionFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.PromotionBean;

/**
 * Creates and reads Promotion objects.
 */
public class PromotionFactory implements IPromotionFactory {

  public IPromotion createPromotion(PromotionBean promoBean, Long partnerKey, Long userKey) throws ICCException {
    return new Promotion(promoBean, partnerKey, userKey);
  }

  public IPromotion getPromotion(Long promotionKey) throws ICCException {
    return new Promotion(promotionKey);
  }
}
