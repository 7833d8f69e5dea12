package com.selnolia.api.apps.mktMgr;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccPromotionSelectionBySKUDate;

import java.util.HashMap;
import java.util.List;

/**
 * The promotions shown for products: those of the storefront, enabled and active now, for the
 * SKU (or for every SKU) in the user's locale, best priority first; and their view and
 * add-to-cart events.
 */
public interface IPromotionAPI {

  /**
   * The best promotion of the SKU; a selection without URL when there is none.
   */
  public IAccPromotionSelectionBySKUDate CheckPromotion(String sku, Long partnerKey, Long storefrontKey,
      String localeName) throws ICCException;

  /**
   * The best promotion of each SKU, in the order of the SKUs.
   */
  public IAccPromotionSelectionBySKUDate[] CheckPromotion(String[] skus, Long partnerKey, Long storefrontKey,
      String localeName) throws ICCException;

  /**
   * The promotions of the SKU.
   */
  public IAccPromotionSelectionBySKUDate[] GetPromotionList(String sku, Long partnerKey, Long storefrontKey,
      String localeName) throws ICCException;

  /**
   * The promotions of any of the SKUs, each once.
   */
  public IAccPromotionSelectionBySKUDate[] GetPromotionList(List skus, Long partnerKey, Long storefrontKey,
      String localeName) throws ICCException;

  /**
   * The promotions of each SKU: SKU to IAccPromotionSelectionBySKUDate[].
   */
  public HashMap GetPromotionMap(List skus, Long partnerKey, Long storefrontKey, String localeName)
      throws ICCException;

  public void logPromotionViewEvent(Long promotionKey) throws ICCException;

  public void logPromotionAddToCartEvent(Long promotionKey) throws ICCException;
}
