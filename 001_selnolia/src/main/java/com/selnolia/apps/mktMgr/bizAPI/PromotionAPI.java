/*
 * Looks up the promotions that apply to one SKU or to a batch of SKUs. getActivePromotions loads
 * the storefront's enabled promotions in ascending priority and drops those outside their date
 * window or locale. select then turns each remaining promotion that lists the SKU or MATCHALL into
 * a selection bean. The single-SKU methods load promotions on every call, while the batch methods
 * load them once and reuse the list for each SKU. The two log methods record view and add-to-cart
 * events for the current user.
 */
package com.selnolia.apps.mktMgr.bizAPI;

import com.selnolia.api.apps.mktMgr.IPromotionAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccPromotionSelectionBySKUDate;
import com.selnolia.bean.simple.PromotionBean;
import com.selnolia.bean.simple.PromotionListBean;
import com.selnolia.bean.simple.PromotionSelectionBySKUDateBean;
import com.selnolia.bean.simple.PromotionSkuBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The promotions of SKUs: promotions of the storefront that are enabled ("true"), active now
 * (start and end date, a missing one is open), in the locale (or without one) and listing the SKU
 * or MATCHALL, best (lowest) priority first. Each is given as a PromotionSelectionBySKUDate
 * carrying the SKU asked for (RequestSKU).
 */
public class PromotionAPI implements IPromotionAPI {

  public static final String MATCH_ALL = "MATCHALL";

  /**
   * Takes element 0 of GetPromotionList, which is the match with the lowest priority number. With
   * no match it returns a fresh selection bean carrying only the requested SKU, instead of null.
   */
  public IAccPromotionSelectionBySKUDate CheckPromotion(String sku, Long partnerKey, Long storefrontKey,
      String localeName) throws ICCException {
    IAccPromotionSelectionBySKUDate[] list = GetPromotionList(sku, partnerKey, storefrontKey, localeName);
    if (list.length > 0) {
      return list[0];
    }
    PromotionSelectionBySKUDateBean none =
        (PromotionSelectionBySKUDateBean) OMWrapper.getObject(PromotionSelectionBySKUDateBean.class);
    none.setRequestSKU(sku);
    return none;
  }

  /**
   * result[i] always answers skus[i]. Example: skus {A, B} with only a MATCHALL promotion P active
   * gives two selections of P, one with RequestSKU A and one with RequestSKU B.
   */
  public IAccPromotionSelectionBySKUDate[] CheckPromotion(String[] skus, Long partnerKey, Long storefrontKey,
      String localeName) throws ICCException {
    List promotions = getActivePromotions(storefrontKey, localeName);
    IAccPromotionSelectionBySKUDate[] result = new IAccPromotionSelectionBySKUDate[skus.length];
    for (int i = 0; i < skus.length; i++) {
      List list = select(promotions, skus[i]);
      if (list.isEmpty()) {
        PromotionSelectionBySKUDateBean none =
            (PromotionSelectionBySKUDateBean) OMWrapper.getObject(PromotionSelectionBySKUDateBean.class);
        none.setRequestSKU(skus[i]);
        result[i] = none;
      } else {
        result[i] = (IAccPromotionSelectionBySKUDate) list.get(0);
      }
    }
    return result;
  }

  public IAccPromotionSelectionBySKUDate[] GetPromotionList(String sku, Long partnerKey, Long storefrontKey,
      String localeName) throws ICCException {
    List list = select(getActivePromotions(storefrontKey, localeName), sku);
    return (IAccPromotionSelectionBySKUDate[]) list.toArray(new IAccPromotionSelectionBySKUDate[list.size()]);
  }

  /**
   * Keeps each promotion once by its key, taking the selection from the first SKU that matches it.
   * Example: SKUs [A, B], with P1 listing A and B and P2 listing B, gives P1 with RequestSKU A,
   * then P2 with RequestSKU B. The order is by SKU first, so the array need not be sorted by
   * priority overall.
   */
  public IAccPromotionSelectionBySKUDate[] GetPromotionList(List skus, Long partnerKey, Long storefrontKey,
      String localeName) throws ICCException {
    List promotions = getActivePromotions(storefrontKey, localeName);
    List result = new ArrayList();
    List seen = new ArrayList();
    for (int i = 0; i < skus.size(); i++) {
      List list = select(promotions, (String) skus.get(i));
      for (int j = 0; j < list.size(); j++) {
        IAccPromotionSelectionBySKUDate selection = (IAccPromotionSelectionBySKUDate) list.get(j);
        if (!seen.contains(selection.getPromotionKey())) {
          seen.add(selection.getPromotionKey());
          result.add(selection);
        }
      }
    }
    return (IAccPromotionSelectionBySKUDate[]) result.toArray(new IAccPromotionSelectionBySKUDate[result.size()]);
  }

  /**
   * A SKU with no match maps to an empty array. A repeated SKU just overwrites its own entry.
   */
  public HashMap GetPromotionMap(List skus, Long partnerKey, Long storefrontKey, String localeName)
      throws ICCException {
    List promotions = getActivePromotions(storefrontKey, localeName);
    HashMap map = new HashMap();
    for (int i = 0; i < skus.size(); i++) {
      List list = select(promotions, (String) skus.get(i));
      map.put(skus.get(i), list.toArray(new IAccPromotionSelectionBySKUDate[list.size()]));
    }
    return map;
  }

  public void logPromotionViewEvent(Long promotionKey) throws ICCException {
    logEvent(promotionKey, "View");
  }

  public void logPromotionAddToCartEvent(Long promotionKey) throws ICCException {
    logEvent(promotionKey, "AddToCartClick");
  }

  protected void logEvent(Long promotionKey, String eventType) throws ICCException {
    User user = User.getCurrentUser();
    // With no current user, the login and the user key are passed on as null.
    PromotionUtilities.recordNewPromotionEvent(user == null ? null : user.getUserLogin(), promotionKey, eventType,
        user == null ? null : user.getUserKey(), SelnoliaAppEnv.getCurrentSession(), null);
  }

  /**
   * The enabled promotions of the storefront active now in the locale, by priority.
   */
  protected List getActivePromotions(Long storefrontKey, String localeName) throws ICCException {
    PromotionListBean list = (PromotionListBean) OMWrapper.getObject(PromotionListBean.class);
    // The query filters only on the storefront and the string flag "true". Dates and locale are
    // checked in memory below.
    IDsQuery query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, storefrontKey);
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "EnabledFlag", DsQueryOperators.EQUALS, "true");
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    dc.setNumPerPage(-1);
    // This sort is what makes index 0 the winning promotion in CheckPromotion. The later steps
    // keep this order.
    list.addSort("Priority", true);
    list.restore(dc, query);
    Timestamp now = new Timestamp(System.currentTimeMillis());
    List active = new ArrayList();
    for (Iterator it = list.getIterator(); it.hasNext();) {
      PromotionBean promotion = (PromotionBean) it.next();
      // A null start or end leaves that side of the window open, and a start or end equal to now
      // still counts as active. Example: start yesterday with end null passes, while end one
      // second ago is skipped.
      if ((promotion.getStartDateActive() != null && promotion.getStartDateActive().after(now))
          || (promotion.getEndDateActive() != null && promotion.getEndDateActive().before(now))) {
        continue;
      }
      // This filter applies only when both the request and the promotion name a locale. The match
      // is exact and case-sensitive.
      if (localeName != null && promotion.getLocaleName() != null && !localeName.equals(promotion.getLocaleName())) {
        continue;
      }
      active.add(promotion);
    }
    return active;
  }

  /**
   * The selections of the promotions listing the SKU (or MATCHALL), in the promotions' order.
   */
  protected List select(List promotions, String sku) throws ICCException {
    List result = new ArrayList();
    for (int i = 0; i < promotions.size(); i++) {
      PromotionBean promotion = (PromotionBean) promotions.get(i);
      for (Iterator it = promotion.getPromotionSkuIterator(); it.hasNext();) {
        String promotionSku = ((PromotionSkuBean) it.next()).getSKU();
        // MATCHALL matches any requested SKU, even null. A null row SKU matches nothing except
        // through MATCHALL.
        if (MATCH_ALL.equals(promotionSku) || (promotionSku != null && promotionSku.equals(sku))) {
          PromotionSelectionBySKUDateBean selection =
              (PromotionSelectionBySKUDateBean) OMWrapper.getObject(PromotionSelectionBySKUDateBean.class);
          // The selection carries the SKU asked for, not the row's SKU, so a MATCHALL hit reports
          // the caller's SKU.
          selection.setRequestSKU(sku);
          selection.setPromotionKey(promotion.getPromotionKey());
          selection.setPromotionName(promotion.getPromotionName());
          selection.setDescription(promotion.getDescription());
          selection.setURL(promotion.getURL());
          selection.setImageName(promotion.getImageName());
          selection.setPriority(promotion.getPriority());
          selection.setAddToCartSku(promotion.getAddToCartSku());
          selection.setAddToCartQty(promotion.getAddToCartQty());
          result.add(selection);
          // Stops at the first matching row, so a promotion that lists both the SKU and MATCHALL
          // gives only one selection.
          break;
        }
      }
    }
    return result;
  }
}
