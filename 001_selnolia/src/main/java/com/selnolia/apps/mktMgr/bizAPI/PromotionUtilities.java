package com.selnolia.apps.mktMgr.bizAPI;

import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.mktMgr.IPromotionAPI;
import com.selnolia.api.appservices.productService.entitlement.IProductEntitlementContext;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlement;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.appservices.productService.entitlement.ProductEntitlementContext;
import com.selnolia.bean.simple.IAccPromotionSelectionBySKUDate;
import com.selnolia.bean.simple.PromotionEventBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.LegacyFileUtils;
import com.selnolia.dcm.core.Listener;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.mktMgr.PromotionConstants;
import com.selnolia.reference.appservices.productService.ProductServiceHelper;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The GUI uses the Business API's to persist the promotional items created by the user. These are
 * utilities that are used by the business APIs and by the GUI classes to get commonly used items.
 */

public class PromotionUtilities {
  private static final String CATEGORY_PREFIX = "CATEGORY";
  private static final String COLON = ":";
  private static final Logger log = LogManager.getLogger(PromotionUtilities.class);

  /**
   * replace STATIC_URL with a real static url
   * 
   */
  public static String replaceStaticUrlIfNeeded(String promURL, Listener listener) {
    // replace STATIC_URL with a real static url
    String newPromURL = promURL;
    if (promURL != null && promURL.length() > 0) {
      // Only the first occurrence of STATIC_URL is replaced.
      int start = promURL.indexOf("STATIC_URL");
      if (start >= 0) {
        String staticURL = Listener.getNonLocaleStaticURL();
        newPromURL =
            promURL.substring(0, start) + staticURL
                + promURL.substring(start + "STATIC_URL".length());
      }
    }

    // append a slash unless the URL already contains more than two slashes
    if (newPromURL != null && !isNumberOfCharOccurancesMoreThanX(newPromURL, '/', 2)) {
      newPromURL += "/";
    }

    return newPromURL;
  }

  public static String getPromoViewURL(String strPromoKey) throws ICCException {
    ResourceBundle bundle =
        SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.MktMgrResourceBundle");

    String newPromoURL = null;
    String promoKeyParam = null;
    try {
      promoKeyParam = "PromotionKey=" + strPromoKey;
      newPromoURL =
          SelnoliaAppEnv.constructAppURL("partnerMkt", "PromotionView", promoKeyParam);
      newPromoURL = SelnoliaAppEnv.encodeURL(newPromoURL);
      return (newPromoURL);
    } catch (Exception e) {
      String tempError = bundle.getString("PromotionUtilitiesConstructPromoURLFailed");
      // The caller receives only the localized message; the original exception is not attached.
      throw new ICCException(new IllegalArgumentException(tempError));
    }

  }

  public static String getPromoViewURLForSku(String sku, Long partnerKey, Long sellerKey,
      String userLocale) throws ICCException {
    ResourceBundle bundle =
        SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.MktMgrResourceBundle");

    String newPromoURL = null;
    String promoSkuParam = null;
    try {
      // A null partnerKey or sellerKey throws inside this try, so it reaches the caller as the
      // localized ICCException.
      promoSkuParam =
          "PromotionSku=" + sku + "&PartnerKey=" + partnerKey.toString() + "&SellerKey="
              + sellerKey.toString() + "&UserLocale=" + userLocale;
      newPromoURL =
          SelnoliaAppEnv.constructAppURL("partnerMkt", "PromotionView", promoSkuParam);

      // perform URL encoding on app runtime links
      newPromoURL = SelnoliaAppEnv.encodeURL(newPromoURL);
      return (newPromoURL);
    } catch (Exception e) {
      String tempError = bundle.getString("PromotionUtilitiesConstructPromoURLFailed");
      throw new ICCException(new IllegalArgumentException(tempError));
    }
  }

  public static String getImageRelativePath(String promoKey) throws ICCException {
    String staticPath = Listener.getStaticPath();
    String promoImgLoc = null;
    try {
      // If the preference cannot be read, the default upload folder is used.
      promoImgLoc = LegacyPreferences.getProperty("BusinessRule.C3_Marketing.promotionImageUploadPath");
    } catch (Exception e) {
      promoImgLoc = "/promotions/images/";
    }
    String bucketStr = "p" + promoKey; //$NON-NLS-1$
    // Example: static path "/s", folder "img", key "42" gives "/s/img/p42/".
    String returnPath = staticPath + "/" + promoImgLoc + "/" + bucketStr + "/";
    return returnPath;
  }

  protected static String getImagePath(String promoKey, boolean isUpload) throws ICCException {

    String relativePath = getImageRelativePath(promoKey);
    String returnPath = LegacyFileUtils.adjustFileName(relativePath, true, true, false);
    if (isUpload) {
      // if directory is not there, create one.
      File imageDir = new File(returnPath);
      // mkdir creates only the last directory level, and its result is ignored; a directory that
      // already exists is left as is.
      imageDir.mkdir();
    }
    return returnPath;
  }

  /**
   * Records new promotion events (view, select, add qty to cart click) in the rollup table
   * 
   * @param userID - id of the user
   * @param promotionKey - promotion user is interacting with
   * @param eventType - event type: select, add qty to cart click, view
   * @param userKey - key of the user
   * @param session - current session
   * @param listener - persistent cache
   * 
   */
  public static void recordNewPromotionEvent(String userID, Long promotionKey, String eventType,
      Long userKey, SelnoliaSession session, Listener listener) throws ICCException {
    // One event row is kept per promotion and is restored by the promotion key.
    PromotionEventBean promoEvent =
        (PromotionEventBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PromotionEventBean");
    promoEvent.setPromotionKey(promotionKey);

    try {
      promoEvent.restore(null, null);
    } catch (InvalidBizobjException e) {
      e.printStackTrace();
      throw new ICCException(e);
    } catch (NoDataFoundException ex) {
      // no event record exists yet for this promotion: create one
      promoEvent.persist();
    } catch (ICCException ex) {
      throw ex;
    }

    // ---------- PROMOTION EVENT -----------
    // associate the event to its event type and update the PromotionEventBean
    if (eventType.equals("Select"))
      promoEvent.setMatches(PromotionConstants.FIRE_TRIGGER);
    else if (eventType.equals("View"))
      promoEvent.setViews(PromotionConstants.FIRE_TRIGGER);
    else if (eventType.equals("AddToCartClick"))
      promoEvent.setAddToCartClicks(PromotionConstants.FIRE_TRIGGER);
    promoEvent.persist();
  }

  /**
   * Utility method for replacing old with new in the passed in string.
   * 
   * @param s - The string to perform the replacement on
   * @param old - The substring to be replaced
   * @param news - The substring to replace old with
   * 
   * @return The string containing the replaced versions
   */
  public static String replaceString(String s, String old, String news) {
    StringBuffer sb = new StringBuffer(s);
    int count = 0;
    int index = -1;
    int nlen = news.length();
    int olen = old.length();

    // The search resumes after the inserted text, so a replacement that contains old is not
    // replaced again. Example: ("a b", " ", "_") gives "a_b".
    while ((index = s.indexOf(old, count)) >= 0) {
      sb.replace(index, index + olen, news);
      s = sb.toString();
      count = index + nlen;
    }

    return sb.toString();
  }

  /**
   * check the number of specific chars exceeds X
   * 
   * @param s - string to be checked
   * @param compareChar - specific char to be checked
   * @param numberX - number
   * 
   * @return boolean
   */
  public static boolean isNumberOfCharOccurancesMoreThanX(String s, char compareChar, int numberX) {
    boolean foundMoreThanX = false;
    int slashCount = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == compareChar) {
        slashCount++;
      }
      if (slashCount > numberX) {
        foundMoreThanX = true;
        break;
      }
    }
    return foundMoreThanX;
  } // isNumberOfCharOccurancesMoreThanX

  /**
   * Get promotion for sku list and this method can be used by other products
   * 
   * @param SKUs - the skus to check
   * @param dummySKU - flag to filter the promotions by entitlement of their add-to-cart skus
   * 
   * @return HashMap that contains the promotions data structure keyed to the sku that it matches
   */
  public static HashMap getPromotions(List SKUs, boolean dummySKU) throws ICCException {

    IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
    IFlowContext currentFlow = flowMgr.getCurrentFlow();
    User user = currentFlow.getEffectiveUser();

    IPromotionAPI iPromotionAPI = (IPromotionAPI) OMWrapper
        .getObjectByName("com.selnolia.api.apps.mktMgr.IPromotionAPI");

    HashMap promoMap =
        iPromotionAPI.GetPromotionMap(SKUs, user.getPartnerKey(),
            StorefrontContext.getStorefrontContext().getCurrentStorefrontKey(), user.getLocaleName());
    if (dummySKU) {
      // Collect all the add to cart skus
      IAccPromotionSelectionBySKUDate[] promoList = null;

      // entitled product categories for the category entitlement check
      Set entitledPC = null;
      try {
        // If this lookup fails, entitledPC stays null and no CATEGORY promotion is removed.
        entitledPC = ProductServiceHelper.getEntitledProductCategories();
      } catch (SelnoliaException e) {
        log.info("An error occured in the Product Entitlement", e);
      }

      Set addToSKUs = new HashSet();
      for (int si = 0; si < SKUs.size(); si++) {
        promoList = (IAccPromotionSelectionBySKUDate[]) promoMap.get(SKUs.get(si));
        for (int i = 0; i < promoList.length; i++) {
          if (promoList[i] != null) {
            String strAddToCartSku = promoList[i].getAddToCartSku();
            // CATEGORY values are checked against category keys below, not through product
            // entitlement.
            if (strAddToCartSku != null && (!strAddToCartSku.startsWith(CATEGORY_PREFIX)))
              addToSKUs.add(strAddToCartSku);
          }
        }
      }

      // entitle the add to cart SKUs
      ArrayList entitledList = new ArrayList();
      if (addToSKUs.size() > 0) {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        IProductEntitlementContext context = (IProductEntitlementContext) session
            .getAttribute("ProductEntitlementContext");

        // The entitlement context is cached on the session. Its check date and partner are fixed
        // when it is first built and reused on later calls.
        if (context == null) {
          context = (IProductEntitlementContext) OMWrapper.getObject(ProductEntitlementContext.class);
          context.setCheckDate(new Timestamp((new Date()).getTime()));
          context.setPartnerKey(user.getPartnerKey());
          session.setAttribute("ProductEntitlementContext", context);
        }

        try {
          entitledList =
              (ArrayList) ProductEntitlement.entitleProductIDs(new ArrayList(addToSKUs), context);
        } catch (SelnoliaException cex) {
          log.info("An error occured in the Product Entitlement", cex);
        }
      }

      // remove promotions with non-entitled add-to-sku's
      for (int si = 0; si < SKUs.size(); si++) {
        boolean bWithoutAddToCartSKU = false;
        boolean hasCategory = false;

        promoList = (IAccPromotionSelectionBySKUDate[]) promoMap.get(SKUs.get(si));
        ArrayList alTemp = new ArrayList();

        for (int i = 0; i < promoList.length; i++) {
          if ((promoList[i] != null) && (promoList[i].getAddToCartSku() != null)) {
            String strAddToCartSku = promoList[i].getAddToCartSku();
            int colonIndex = strAddToCartSku.indexOf(COLON);

            // Example: "CATEGORY:15" gives category key 15. A value without a colon after position
            // 0 is handled as a plain SKU. A non-numeric key leaves the promotion in place but
            // does not set hasCategory.
            if (strAddToCartSku.startsWith(CATEGORY_PREFIX) && (colonIndex > 0)) {
              // add to cart SKU = CATEGORY:<category_indentifier>
              // the category entitlement check is done here
              String categoryKey = strAddToCartSku.substring(colonIndex + 1);

              try {
                Long lCatKey = new Long(categoryKey);
                if ((entitledPC != null) && (!entitledPC.contains(lCatKey))) {
                  promoList[i] = null;
                } else {
                  hasCategory = true;
                }
              } catch (Exception e) {
                // do nothing
              }
            } else
              alTemp.add(strAddToCartSku);
          } else
            bWithoutAddToCartSKU = true;
        }

        // Only lists with at least one plain add-to-cart SKU are filtered; removed promotions are
        // set to null inside the array stored in the map.
        if (alTemp.size() > 0) {
          // add to cart has SKU
          if ((entitledList != null) && (entitledList.size() > 0)) {
            for (int i = 0; i < promoList.length; i++) {
              if (promoList[i] != null) {
                String strAddToCartSku = promoList[i].getAddToCartSku();
                if (strAddToCartSku != null && (!strAddToCartSku.startsWith(CATEGORY_PREFIX))) {
                  if (!entitledList.contains(strAddToCartSku)) {
                    promoList[i] = null;
                  }
                }
              }
            }
          } else {
            // no add to cart SKU is entitled
            if ((!bWithoutAddToCartSKU) && (!hasCategory)) {
              promoList = new IAccPromotionSelectionBySKUDate[0];
              promoMap.put(SKUs.get(si), promoList);
            } else {
              for (int i = 0; i < promoList.length; i++) {
                if (promoList[i] != null && promoList[i].getAddToCartSku() != null
                    && !promoList[i].getAddToCartSku().startsWith(CATEGORY_PREFIX)) {
                  promoList[i] = null;
                }
              }
            }
          }
        }
      }
    }
    return promoMap;
  }

}
