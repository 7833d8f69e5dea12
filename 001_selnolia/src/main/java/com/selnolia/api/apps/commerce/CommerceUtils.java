package com.selnolia.api.apps.commerce;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.ICookieManager;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.commerce.query.ICommerceQueryPartnerUserInfo;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchy;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchyNode;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceTypeHelper;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.RemoteSession;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.bean.LightWeightMiniListBean;

import crysec.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a common repository of methods that provide services useful to Selnolia Trade
 * applications.
 */
public class CommerceUtils {

  private static final Logger log = LogManager.getLogger(CommerceUtils.class);

  /**
   * Key used to keep current list key in selnolia session.
   *
   */
  public static final String COMMERCE_CURRENT_LIST_KEY_SESSION = "CommerceCurrentListKey";

  /**
   * Key used to keep current list type in selnolia session.
   *
   */
  public static final String COMMERCE_CURRENT_LIST_TYPE_SESSION = "CommerceCurrentListType";

  /**
   * Key used to keep current mini inquiry list object in selnolia session.
   *
   */
  public static final String COMMERCE_CURRENT_MINI_LIST_SESSION = "CommerceCurrentMiniList";

  /**
   * Key used to keep the ICommerceQueryPartnerUserInfo object in selnolia session.
   *
   */
  public static final String QUERY_PARTNER_USER_INFO = "CommerceQueryPartnerUserInfo";

  /**
   * Key used to keep track of the target user for CSR in the session.
   *
   */
  protected static final String DEFAULT_TARGET_USER_FOR_CSR = "DefaultTargetUserForCSR";

  /**
   * Key to get value of shopping cart current list key from session.
   *
   */
  public static final String COMMERCE_CURRENT_LIST_KEY_SESSION_SHOPPING_CART =
      "CommerceShoppingCurrentListKey";

  /**
   * Returns the list of valid currencies. This method returns valid currencies for pricing and
   * ordering.
   * 
   * @return String[] - string array containing list of valid currencies
   * @throws CommerceException
   */
  public static String[] getListOfValidCurrencies() throws CommerceException {
    Long partnerKey = null;
    LookupResult[] currencyLookupResults = getListOfValidCurrencyLookupResults(partnerKey);
    // An empty lookup result yields null rather than an empty array.
    // getListOfValidCurrencyLookupResults itself returns an empty array in that case.
    if ((currencyLookupResults != null) && (currencyLookupResults.length != 0)) {
      int noCurrencies = currencyLookupResults.length;
      String currencies[] = new String[noCurrencies];
      for (int i = 0; i < noCurrencies; i++) {
        currencies[i] = currencyLookupResults[i].getString();
      }
      return currencies;
    } else {
      return null;
    }
  }

  /**
   * Returns the list of valid currency codes. This method returns valid currency codes for pricing
   * and ordering.
   * 
   * @return int[] - int array containing list of valid currency codes
   * @throws CommerceException
   */
  public static int[] getListOfValidCurrencyCodes() throws CommerceException {
    Long partnerKey = null;
    LookupResult[] currencyLookupResults = getListOfValidCurrencyLookupResults(partnerKey);
    if ((currencyLookupResults != null) && (currencyLookupResults.length != 0)) {
      int noCurrencies = currencyLookupResults.length;
      int[] currencyCodes = new int[noCurrencies];
      for (int i = 0; i < noCurrencies; i++) {
        currencyCodes[i] = currencyLookupResults[i].getCode();
      }
      return currencyCodes;
    } else {
      return null;
    }
  }

  /**
   * Returns an array of LookupResult objects that contain the valid currencies. Description is the
   * currency code and value is the currency name.
   * 
   * @return LookupResult[] - array of LookupResult objects
   * @throws CommerceException
   */
  public static LookupResult[] getListOfValidCurrencyLookupResults() throws CommerceException {
    Long partnerKey = null;
    return getListOfValidCurrencyLookupResults(partnerKey);
  }

  /**
   * Returns an array of LookupResult objects that contain the valid currencies for a specific
   * partner. Description is the currency code and value is the currency name.
   * 
   * @param partnerKey
   * @return LookupResult[] - array of LookupResult objects
   * @throws CommerceException
   */
  public static LookupResult[] getListOfValidCurrencyLookupResults(Long partnerKey)
      throws CommerceException {
    try {
      APIPriceListAttribute apiPricingAttribute = new APIPriceListAttribute();
      Vector currencyVec = null;
      // A null partner key selects the overload that takes no partner.
      if (partnerKey == null) {
        currencyVec = apiPricingAttribute.getValidCurrencies();
      } else {
        currencyVec = apiPricingAttribute.getValidCurrencies(partnerKey);
      }
      // A null vector is treated as empty, so the returned array has length 0 instead of being
      // null.
      if (currencyVec == null) {
        currencyVec = new Vector();
      }
      int noValidCurrencies = currencyVec.size();
      LookupResult[] validCurrencyLookupResults = new LookupResult[noValidCurrencies];
      for (int i = 0; i < noValidCurrencies; i++) {
        // Each element must be a Long. Its int value is both the lookup code and the code stored
        // in the result.
        Long lCurrency = (Long) currencyVec.get(i);
        int iCurrency = lCurrency.intValue();
        String currency = AppsLookupHelper.getCurrencyForCode(iCurrency);
        LookupResult lookup = new LookupResult(iCurrency, currency);
        validCurrencyLookupResults[i] = lookup;
      }
      return validCurrencyLookupResults;
    } catch (ICCException e) {
      ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
      String error = rb.getString("CMGT_E_INVALID_CURRENCY_CODE");
      throw new CommerceException(error, e);
    }
  }

  /**
   * Returns the code for the specified currency.
   * 
   * @param currency
   * @return int - code for currency
   * @throws CommerceException
   */
  public static int getCodeForCurrency(String currency) throws CommerceException {
    try {
      return AppsLookupHelper.getCodeForCurrency(currency);
    } catch (ICCException e) {
      ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
      String error = rb.getString("CMGT_E_INVALID_CURRENCY");
      throw new CommerceException(error, e);
    }
  }

  /**
   * Returns the currency for the specified code.
   * 
   * @param code
   * @return String - currency code
   * @throws CommerceException
   */
  public static String getCurrencyForCode(int code) throws CommerceException {
    try {
      return AppsLookupHelper.getCurrencyForCode(code);
    } catch (ICCException e) {
      ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
      String error = rb.getString("CMGT_E_INVALID_CURRENCY_CODE");
      throw new CommerceException(error, e);
    }
  }

  /**
   * Returns the list of valid verticals.
   * 
   */
  public static String[] getListOfValidVerticals() throws CommerceException {
    Long partnerKey = null;
    LookupResult[] verticalLookupResults = getListOfValidVerticalLookupResults(partnerKey);
    if ((verticalLookupResults != null) && (verticalLookupResults.length != 0)) {
      int noVerticals = verticalLookupResults.length;
      String verticals[] = new String[noVerticals];
      for (int i = 0; i < noVerticals; i++) {
        verticals[i] = verticalLookupResults[i].getString();
      }
      return verticals;
    } else {
      return null;
    }
  }

  /**
   * Returns an array of LookupResult objects that contain the valid verticals. Description is the
   * vertical code and value is the vertical name.
   * 
   * @return LookupResult[] - array of LookupResult objects
   * @throws CommerceException
   */
  public static LookupResult[] getListOfValidVerticalLookupResults() throws CommerceException {
    return getListOfValidVerticalLookupResults(null);
  }

  /**
   * Returns an array of LookupResult objects that contain the valid verticals for a specific
   * partner. Description is the vertical code and value is the vertical name.
   * 
   * @param partnerKey
   * @return LookupResult[] - array of LookupResult objects
   * @throws CommerceException
   */
  public static LookupResult[] getListOfValidVerticalLookupResults(Long partnerKey)
      throws CommerceException {
    try {
      APIPriceListAttribute apiPricingAttribute = new APIPriceListAttribute();
      Vector verticalVec = null;
      if (partnerKey == null) {
        verticalVec = apiPricingAttribute.getValidVerticalMarkets();
      } else {
        verticalVec = apiPricingAttribute.getValidVerticalMarkets(partnerKey);
      }
      if (verticalVec == null) {
        verticalVec = new Vector();
      }
      int noValidVerticals = verticalVec.size();
      String verticals[] = new String[noValidVerticals];
      LookupResult[] validVerticalLookupResults = new LookupResult[noValidVerticals];
      for (int i = 0; i < noValidVerticals; i++) {
        Long lVertical = (Long) verticalVec.get(i);
        int iVertical = lVertical.intValue();
        String vertical = AppsLookupHelper.getCustomerTypeForCode(iVertical);
        LookupResult lookup = new LookupResult(iVertical, vertical);
        verticals[i] = vertical;
        validVerticalLookupResults[i] = lookup;
      }
      return validVerticalLookupResults;
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  /**
   * Returns the code for the specified vertical.
   * 
   * @param vertical
   * @return int - code for vertical
   * @throws CommerceException
   */
  public static int getCodeForVertical(String vertical) throws CommerceException {
    try {
      return AppsLookupHelper.getCodeForCustomerType(vertical);
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  /**
   * Returns the vertical name for the specified code.
   * 
   * @param code
   * @return String - vertical name
   * @throws CommerceException
   */
  public static String getVerticalForCode(int code) throws CommerceException {
    try {
      return AppsLookupHelper.getCustomerTypeForCode(code);
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  /**
   * Returns the currency code for the current user.
   * 
   * @return Long - current user currency code
   */
  public static Long getCurrentCurrencyCode() {
    return APIPriceListAttribute.getCurrentCurrencyCode();
  }

  /**
   * Returns the customer type for the current user.
   * 
   * @return Long - current user vertical code
   */
  public static Long getCurrentCustomerType() {
    return APIPriceListAttribute.getCurrentCustomerType();
  }

  /**
   * Returns default currency code.
   * 
   * @return Long - default currency code
   */
  public static Long getCurrentDefaultCurrencyCode() {
    return APIPriceListAttribute.getDefaultCurrencyCode();
  }

  /**
   * Returns default customer type.
   * 
   * @return Long - default customer type code
   */
  public static Long getCurrentDefaultCustomerType() {
    return APIPriceListAttribute.getDefaultCustomerType();
  }

  /**
   * Returns true if the current user is anonymous.
   * 
   * @return boolean - true if the current user is anonymous
   */
  public static boolean isCurrentUserAnonymous() {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    return session.isAnonymous();
  }

  /**
   * Returns true if the current user is registered.
   * 
   * @return boolean - true if the current user is registered
   */
  public static boolean isCurrentUserRegistered() {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    return session.isRegistered();
  }

  /**
   * Returns true if the current user is a direct user.
   * 
   * @return boolean - true if the current user is direct
   */
  public static boolean isCurrentUserDirect() {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    return session.isDirect();
  }

  /**
   * Returns true if the current user is a enterprise user, i.e. belongs to the current storefront
   * partner or to a partner below it in the partner hierarchy.
   * 
   * @return boolean - true if the current user is an enterprise user
   */
  public static boolean isCurrentUserEnterprise() {
    // Any exception, including a null partner key for the current user, makes this method return
    // false.
    try {
      //
      // This routine is based upon the assumption that the node associated with the
      // currentStorefrontPartnerKey from StorefrontContext is the root node in the hierarchy.
      //
      IPartnerMgrAPI iPartnerMgrAPI =
          (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
      Long rootEnterprisePartnerKey =
          StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
      Long currentUsersPartnerKey = getCurrentUsersPartnerKey();

      // If the partner keys are equal, the method returns true without consulting the hierarchy.
      if (currentUsersPartnerKey.equals(rootEnterprisePartnerKey)) {
        return true;
      } else {
        IPartnerHierarchy iPartnerHierarchy = iPartnerMgrAPI.getPartnerHierarchy();
        IPartnerHierarchyNode rootNode =
            iPartnerHierarchy.getPartnerHierarchyNode(rootEnterprisePartnerKey);
        IPartnerHierarchyNode usersNode =
            iPartnerHierarchy.getPartnerHierarchyNode(currentUsersPartnerKey);

        if (!usersNode.isChildOf(rootEnterprisePartnerKey)) {
          return false;
        } else {
          return true;
        }
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Returns the object of the current user.
   * 
   * @return User - current user
   */
  public static User getCurrentUser() {
    return User.getCurrentUser();
  }

  /**
   * Returns current users key.
   * 
   * @return Long - user key
   */
  public static Long getCurrentUserKey() {
    User user = getCurrentUser();
    String dummyKey = null;
    if (user != null) {
      return user.getUserKey();
    } else {
      // With no current user, the defaultUser system property is parsed as a Long. A non-numeric
      // value throws NumberFormatException.
      if ((dummyKey = System.getProperty("defaultUser")) != null) {
        return new Long(dummyKey);
      } else {
        return null;
      }
    }
  }

  /**
   * Returns current users partner key.
   * 
   * @return Long - partner key
   */
  public static Long getCurrentUsersPartnerKey() {
    User user = getCurrentUser();
    String dummyKey = null;
    if (user != null) {
      return user.getPartnerKey();
    } else {
      // The same defaultUser property also serves as the partner key when no user is logged in.
      if ((dummyKey = System.getProperty("defaultUser")) != null) {
        return new Long(dummyKey);
      } else {
        return null;
      }
    }
  }

  /**
   * Returns current hosted partner's partner key.
   * 
   * @return Long - partner key
   */
  public static Long getCurrentHostedPartnerKey() {
    return StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
  }

  /**
   * Decodes the given hex string into a String.
   * 
   * @param szToDecrypt
   * @return String - decoded value
   */
  public static String decrypt(String szToDecrypt) {
    // The hex string is decoded into bytes, which are turned into characters using the platform
    // default charset.
    return new String(Utils.fromHexString(szToDecrypt));
  }

  /**
   * Returns the list of inactive users of the current user's partner.
   * 
   * @return UserListBean - list of deleted users
   */
  public static UserListBean getDeletedUsers() throws ICCException {
    User user = getCurrentUser();
    if (user == null) {
      return null;
    }
    Long partnerKey = user.getPartnerKey();
    if (partnerKey == null) {
      return null;
    }
    // The result includes only users of the current user's partner whose ActiveFlag is "N". Null
    // is returned when there is no user or partner key.
    UserListBean userList =
        (UserListBean) OMWrapper.getObject(UserListBean.class, "UserAllList");
    IDsQuery query = null;
    ArrayList queryElements = new ArrayList();
    query = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partnerKey);
    queryElements.add(query);
    query = QueryHelper.newWhereClause("ActiveFlag", DsQueryOperators.EQUALS, "N");
    queryElements.add(query);
    query = QueryHelper.joinWhereClauses(DsQueryOperators.AND, queryElements);

    // The results are sorted by OwnedBy, with false passed as the sort order flag.
    String sortBy = "OwnedBy";
    boolean sortOrder = false;
    userList.addSort(sortBy, sortOrder);

    DataContext context = new DataContext();
    context.setMaxResults(-1);
    userList.restore(context, query);

    return userList;
  }

  /**
   * Returns a vector containing user keys from a user list bean
   * 
   * @return Vector - vector containing user keys
   */
  public static Vector getUserKeys(UserListBean userList) {
    // A null bean gives null rather than an empty vector. Keys follow the bean's iteration order.
    if (userList == null) {
      return null;
    }
    Vector vect = new Vector();
    if (userList == null) {
      return vect;
    }
    Iterator iter = userList.getIterator();
    while (iter.hasNext()) {
      UserBean user = (UserBean) iter.next();
      Long lUserKey = user.getUserKey();
      vect.addElement(lUserKey);
    }
    return vect;
  }

  /**
   * Returns the list key of the current list keyed to key
   * "CommerceShoppingCurrentListKey" from the selnolia session. If no current list key is set in
   * the session then an exception is thrown.
   * 
   * @return Long - list key
   */
  public static Long getCurrentListKeyForShoppingCart() throws CommerceException {
    ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
    try {
      Long listKey = (Long) SelnoliaSession.getCurrentSession()
          .getAttribute(COMMERCE_CURRENT_LIST_KEY_SESSION_SHOPPING_CART);
      // The exception thrown for a missing key is caught below and wrapped again under the same
      // message key. A non-Long attribute also ends up there, as a ClassCastException.
      if (listKey == null) {
        throw createException("CMGT_E_COULD_NOT_GET_CURRENT_LIST_KEY");
      }
      return listKey;
    } catch (Exception e) {
      throw createException("CMGT_E_COULD_NOT_GET_CURRENT_LIST_KEY", e);
    }
  }

  /**
   * Returns the list key of the current list keyed to key "CommerceCurrentListKey" from the
   * selnolia session. If no current list key is set in the session then an exception is thrown.
   * 
   * @return Long - list key
   */
  public static Long getCurrentListKey() throws CommerceException {
    ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
    try {
      Long listKey = (Long) SelnoliaAppEnv.getCurrentSession()
          .getAttribute(COMMERCE_CURRENT_LIST_KEY_SESSION);
      if (listKey == null) {
        // A missing key and a non-Long attribute both lead to the same message key through the
        // catch block.
        throw createException("CMGT_E_COULD_NOT_GET_CURRENT_LIST_KEY");
      }
      return listKey;
    } catch (Exception e) {
      throw createException("CMGT_E_COULD_NOT_GET_CURRENT_LIST_KEY", e);
    }
  }

  /**
   * Returns the type of the current list keyed with key "CommerceCurrentListType" from the
   * selnolia session. If no current list type is set in the session then an exception is thrown.
   * 
   * @return int - list type
   */
  public static int getCurrentListType() throws CommerceException {
    try {
      // The attribute must be an Integer. A missing or mistyped attribute raises
      // CMGT_E_COULD_NOT_GET_CURRENT_LIST_TYPE.
      Integer listType = (Integer) SelnoliaAppEnv.getCurrentSession()
          .getAttribute(COMMERCE_CURRENT_LIST_TYPE_SESSION);
      if (listType == null) {
        throw createException("CMGT_E_COULD_NOT_GET_CURRENT_LIST_TYPE ");
      }
      return listType.intValue();
    } catch (Exception e) {
      throw createException("CMGT_E_COULD_NOT_GET_CURRENT_LIST_TYPE ", e);
    }
  }

  /**
   * Returns the current mini inquiry list keyed with key "CommerceCurrentMiniList" from the
   * selnolia session.
   * 
   * @return LightWeightMiniListBean - mini inquiry list
   */
  public static LightWeightMiniListBean getCurrentMiniList() throws CommerceException {
    try {
      // Unlike the list key and type getters, this returns null when no mini list is stored
      // instead of throwing.
      LightWeightMiniListBean miniCart = (LightWeightMiniListBean) SelnoliaAppEnv
          .getCurrentSession().getAttribute(COMMERCE_CURRENT_MINI_LIST_SESSION);
      return miniCart;
    } catch (Exception e) {
      throw createException("CMGT_E_COULD_NOT_GET_CURRENT_MINI_LIST ", e);
    }
  }

  /**
   * Set the current mini list into the selnolia session. If the mini list is set as null then the
   * mini list is removed from the session cache. For anonymous users the mini list cookie is
   * updated as well.
   * 
   * @param miniList
   * @throws CommerceException
   */
  public static void setCurrentMiniList(LightWeightMiniListBean miniList)
      throws CommerceException {
    try {
      if (isCurrentUserAnonymous()) {
        // The old list is read before the finally block overwrites the session attribute. The
        // comparison with the new list depends on this order.
        LightWeightMiniListBean oldList = (LightWeightMiniListBean) SelnoliaAppEnv
            .getCurrentSession().getAttribute(COMMERCE_CURRENT_MINI_LIST_SESSION);

        // Cookies are maintained only for anonymous users. Registered users get only the session
        // attribute updated.
        if (miniList == null) {
          if (oldList != null) {
            ICookieManager iCookie =
                (ICookieManager) OMWrapper.getObject(ICookieManager.class);
            String cookieeName = iCookie.getCookieName(10);
            iCookie.deleteCookie(cookieeName);
          }
        } else if ((oldList == null) || (!miniList.getListID().equals(oldList.getListID()))) {
          ICookieManager iCookie = (ICookieManager) OMWrapper.getObject(ICookieManager.class);
          String cookieeName = iCookie.getCookieName(10);
          // The cookie is deleted and set again only when the list ID changes. Its lifetime of
          // 31536000 seconds is 365 × 86,400. The ID must be non-null because toString is called
          // on it.
          iCookie.deleteCookie(cookieeName);
          // cookie lifetime of one year, in seconds
          iCookie.setCookie(cookieeName, miniList.getListID().toString(),
              31536000);
        }
      }
    } catch (Exception e) {
      miniList = null;
      throw createException("CMGT_E_COULD_NOT_SET_CURRENT_MINI_LIST ", e);
    } finally {
      if (miniList == null) {
        SelnoliaAppEnv.getCurrentSession().removeAttribute(COMMERCE_CURRENT_MINI_LIST_SESSION);
      } else {
        SelnoliaAppEnv.getCurrentSession().setAttribute(COMMERCE_CURRENT_MINI_LIST_SESSION,
            miniList);
      }
    }
  }

  /**
   * Set the current mini list into the selnolia session. If the given list is null then the mini
   * list is removed from the session cache. Lists of type 150, 130 and 140 do not replace the
   * current mini list.
   * 
   * @param list
   * @throws CommerceException
   */
  public static void setCurrentMiniList(IInquiryList list) throws CommerceException {
    // This starts from the stored mini list, so for list types 150, 130 and 140 the same mini list
    // is written back unchanged. A null list clears it.
    LightWeightMiniListBean miniList = getCurrentMiniList();
    if (list == null) {
      miniList = null;
    } else if (checkListTypeToSetSession(list.getInquiryListType())) {
      miniList = new LightWeightMiniListBean(list);
    }
    setCurrentMiniList(miniList);
  }

  /**
   * Sets the current list into the selnolia application environment. If the list key is null or
   * the list type is -1, the current list is removed from the session and the default currency and
   * vertical are used. Otherwise, unless the list type is 150, 130 or 140, the current list key,
   * the current list type, the currency code and the vertical code are set into the selnolia
   * session and the mini list is updated.
   * 
   * @param listKey
   * @param listType
   * @throws CommerceException
   */
  public static void setCurrentList(Long listKey, int listType) throws CommerceException {
    IInquiryList list = null;
    try {
      // A null key or a list type of -1 drops the current list and restores the default currency
      // and vertical.
      if ((listKey == null) || (listType == -1)) {
        SelnoliaAppEnv.getCurrentSession().removeAttribute(COMMERCE_CURRENT_LIST_KEY_SESSION);
        SelnoliaAppEnv.getCurrentSession().removeAttribute(COMMERCE_CURRENT_LIST_TYPE_SESSION);
        APIPriceListAttribute.setCurrentCurrencyAndVertical(getCurrentDefaultCurrencyCode(),
            getCurrentDefaultCustomerType());
        setCurrentMiniList((IInquiryList) null);
      } else if (checkListTypeToSetSession(listType)) {
        SelnoliaAppEnv.getCurrentSession().setAttribute(COMMERCE_CURRENT_LIST_KEY_SESSION,
            listKey);
        SelnoliaAppEnv.getCurrentSession().setAttribute(COMMERCE_CURRENT_LIST_TYPE_SESSION,
            new Integer(listType));
        // If the stored mini list already describes this key and type, its currency and vertical
        // are reused and the list is not loaded through the factory.
        LightWeightMiniListBean miniCart = getCurrentMiniList();
        if ((miniCart != null) && (listKey.equals(miniCart.getListID()))
            && (listType == miniCart.getListType())) {
          APIPriceListAttribute.setCurrentCurrencyAndVertical(miniCart.getCurrencyCode(),
              miniCart.getCustomerTypeCode());

        } else {
          // Any failure while loading the list reaches the catch block below, which resets the
          // session to the defaults before rethrowing.
          IInquiryListFactory factory = CommerceAPI.getFactory(listType);
          list = factory.getInquiryList(listKey, false);
          APIPriceListAttribute.setCurrentCurrencyAndVertical(list.getCurrencyCode(),
              list.getCustomerTypeCode());
          setCurrentMiniList(list);
        }
      }
    } catch (Exception e) {
      // The session is reset to the same state as for a null key, so a failed call never leaves a
      // half-set current list behind.
      SelnoliaAppEnv.getCurrentSession().removeAttribute(COMMERCE_CURRENT_LIST_KEY_SESSION);
      SelnoliaAppEnv.getCurrentSession().removeAttribute(COMMERCE_CURRENT_LIST_TYPE_SESSION);
      APIPriceListAttribute.setCurrentCurrencyAndVertical(getCurrentDefaultCurrencyCode(),
          getCurrentDefaultCustomerType());
      setCurrentMiniList((IInquiryList) null);
      throw createException("CMGT_E_COULD_NOT_SET_CURRENT_LIST_KEY", e);
    }
  }

  /**
   * Sets the given list as the current list into the selnolia application environment. Unless the
   * list type is 150, 130 or 140, the listKey, the list type, the currency code and the vertical
   * code are set into the selnolia session. The mini list is set in selnolia session.
   * 
   * @param list
   * @throws CommerceException
   */
  public static void setCurrentList(IInquiryList list) throws CommerceException {
    try {
      // A null list clears the key and type here. The finally block then clears the mini list as
      // well.
      if (list == null) {
        SelnoliaAppEnv.getCurrentSession().removeAttribute(COMMERCE_CURRENT_LIST_KEY_SESSION);
        SelnoliaAppEnv.getCurrentSession().removeAttribute(COMMERCE_CURRENT_LIST_TYPE_SESSION);
        APIPriceListAttribute.setCurrentCurrencyAndVertical(getCurrentDefaultCurrencyCode(),
            getCurrentDefaultCustomerType());
      } else if (checkListTypeToSetSession(list.getInquiryListType())) {
        SelnoliaAppEnv.getCurrentSession().setAttribute(COMMERCE_CURRENT_LIST_KEY_SESSION,
            list.getKey());
        SelnoliaAppEnv.getCurrentSession().setAttribute(COMMERCE_CURRENT_LIST_TYPE_SESSION,
            new Integer(list.getInquiryListType()));
        APIPriceListAttribute.setCurrentCurrencyAndVertical(list.getCurrencyCode(),
            list.getCustomerTypeCode());
      }
    } catch (Exception e) {
      // Nulling the list makes the finally block remove the mini list after a failure.
      list = null;
      SelnoliaAppEnv.getCurrentSession().removeAttribute(COMMERCE_CURRENT_LIST_KEY_SESSION);
      SelnoliaAppEnv.getCurrentSession().removeAttribute(COMMERCE_CURRENT_LIST_TYPE_SESSION);
      APIPriceListAttribute.setCurrentCurrencyAndVertical(getCurrentDefaultCurrencyCode(),
          getCurrentDefaultCustomerType());

      throw createException("CMGT_E_COULD_NOT_SET_CURRENT_LIST_KEY", e);
    } finally {
      // This runs for every outcome. For list types 150, 130 and 140 the stored mini list is kept,
      // because the overload taking IInquiryList keeps it.
      setCurrentMiniList(list);
    }
  }

  /**
   * Returns the default list type for the given user.
   * 
   * @param user
   * @return int - deafult list type
   * @throws CommerceException
   */
  public static int getDefaultListType(User user) throws CommerceException {
    // Type 100 is returned for every user, including null.
    return 100;
  }

  public static ICommerceQueryPartnerUserInfo resetPartnerUserInfo() {
    ICommerceQueryPartnerUserInfo cachedPartnerUserInfo = retrieveCachedPartnerUserInfo();

    if (cachedPartnerUserInfo != null) {
      cachedPartnerUserInfo.resetPartnerAttributes();
      cachedPartnerUserInfo.resetUserAttributes();
      cachedPartnerUserInfo.resetRepAttributes();
    }
    return cachedPartnerUserInfo;
  }

  public static ICommerceQueryPartnerUserInfo retrieveCachedPartnerUserInfo() {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    ICommerceQueryPartnerUserInfo cachedPartnerUserInfo =
        (ICommerceQueryPartnerUserInfo) session.getAttribute(QUERY_PARTNER_USER_INFO);

    return cachedPartnerUserInfo;
  }

  public static void cachePartnerUserInfo(ICommerceQueryPartnerUserInfo partnerUserInfo) {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    session.setAttribute(QUERY_PARTNER_USER_INFO, partnerUserInfo);
  }

  private static CommerceException createException(String errorCode, Exception e) {
    ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
    // ResourceBundle.getString throws MissingResourceException if the key is absent, and this
    // replaces the intended CommerceException.
    String message = rb.getString(errorCode);
    return new CommerceException(message, e);
  }

  private static CommerceException createException(String errorCode) {
    ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
    String message = rb.getString(errorCode);
    return new CommerceException(message);
  }

  /**
   * Returns a BigDecimal rounded to the list price rounding precision.
   * 
   */
  public static BigDecimal roundDecimalToListPricePrecision(BigDecimal number) {
    // Null passes through unchanged, so callers can round optional prices without checking them
    // first.
    if (number == null) {
      return null;
    }
    // The precision is read on every call, so it always follows the current list price setting.
    int decimalPrecision = FormattingUtils.getListPriceDecimalPrecision();
    return FormattingUtils.truncate_decimal(number, decimalPrecision);
  }

  /**
   * Returns a BigDecimal rounded to extended price rounding precision.
   * 
   */
  public static BigDecimal roundDecimalToExtPricePrecision(BigDecimal number) {
    if (number == null) {
      return null;
    }
    int decimalPrecision = FormattingUtils.getExtPriceDecimalPrecision();
    return FormattingUtils.truncate_decimal(number, decimalPrecision);
  }

  public static boolean getIsStorefrontAdmin() {
    return false;
  }

  /**
   * Stores the remote login and password for the given distributor. An existing remote session for
   * the distributor is updated; otherwise a new remote session is added.
   */

  public static void addRemoteInformation(Long lDistributorID, String szRemoteUserLogin,
      String szRemotePassword) throws CommerceException {
    ListIterator iterator = SelnoliaAppEnv.remoteSessions();
    // lDistributorID must be non-null because it is unboxed here.
    long lDistributorIDValue = lDistributorID.longValue();
    while (iterator.hasNext()) {
      RemoteSession remoteSession = (RemoteSession) iterator.next();
      long lRemoteDistiIDValue = remoteSession.getDistributorKey();
      // Only the first remote session with a matching distributor key is updated. A new session is
      // added only when none matches.
      if (lRemoteDistiIDValue == lDistributorIDValue) {
        remoteSession.setUser(szRemoteUserLogin);
        remoteSession.setAuthenticator(szRemotePassword);
        return;
      }
    }
    // A new remote session starts with a null ID.
    RemoteSession remoteSession = new RemoteSession();
    remoteSession.setDistributorKey(lDistributorID);
    remoteSession.setUser(szRemoteUserLogin);
    remoteSession.setAuthenticator(szRemotePassword);
    remoteSession.setId(null);
    SelnoliaAppEnv.addRemoteSession(remoteSession);
  }

  /**
   * This function is used to get the default login used for the CSR commerce cart. Change this
   * function to customize.
   * 
   * 
   * @return default user
   */
  public static String getDefaultTargetUser() throws CommerceException {
    String targetUser = "";
    User currentUser = getCurrentUser();
    // Only users entitled to CSREntitlement get a target user. All others get an empty string.
    if ((currentUser != null) && currentUser.canRequest("CSREntitlement")) {

      SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
      // The result is cached in the session. An empty login is cached too, so an unsuccessful
      // lookup is not repeated for the rest of the session.
      targetUser = (String) session.getAttribute(DEFAULT_TARGET_USER_FOR_CSR);
      if (targetUser != null) {
        return targetUser;
      } else {

        try {
          IPartnerMgrAPI iPartnerMgrAPI =
              (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
          Long currentStorefrontKey =
              StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
          Long anonymousUserKey =
              iPartnerMgrAPI.getAnonymousUserKeyForStorefront(currentStorefrontKey);
          // If the storefront has no anonymous user, or its login cannot be read, the empty string
          // is cached and returned.
          if (anonymousUserKey != null) {
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
            try {
              IAccUserContactHelper iAccUserContactHelper =
                  iUserMgrAPI.getUserContactHelper(anonymousUserKey);
              targetUser = iAccUserContactHelper.getDataBean().getUserLogin();
            } catch (Exception e) {
              targetUser = "";
            }
          }

          session.setAttribute(DEFAULT_TARGET_USER_FOR_CSR, targetUser);
        } catch (ICCException e) {
          throw new CommerceException(e.getMessage(), e);
        }
        return targetUser;
      }
    } else {
      return "";
    }

  }

  public static String getAddButtonSuffix() throws CommerceException {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    String addButtonSuffix = "Cart";
    int type = 100;
    try {
      //
      // get the current type from the session object
      //
      if (session.getAttribute(CommerceUtils.COMMERCE_CURRENT_LIST_TYPE_SESSION) != null) {
        // The list type attribute must be an Integer. With no attribute, type 100 is looked up.
        type = ((Integer) session.getAttribute(CommerceUtils.COMMERCE_CURRENT_LIST_TYPE_SESSION))
            .intValue();
      }
      //
      // get the add button label suffix from the look table based on the type code
      //

      addButtonSuffix = AppsLookupHelper.getInquiryListTypeForCode(type);
    } catch (Exception ex) {
      // Any failure, including a failed lookup or a bad attribute type, is logged and the suffix
      // falls back to "Cart".
      log.error(" Error in getting the add button suffix from look table in CommerceUtils:getAddButtonSuffix():: "
          + ex);
      //
      // fall back to the default for the shopping cart.
      //
      addButtonSuffix = "Cart";
    }
    return addButtonSuffix;
  }

  /**
   * Returns the product for the given SKU. Products are cached in the session cache; a product not
   * yet cached is restored and added to the cache.
   * 
   * 
   * @param sku - the product ID
   * @return IBizProduct - the product, or null if it could not be restored
   */

  public static IBizProduct getBizProduct(String sku) throws ICCException {
    IBizProduct skuBean = null;
    if (sku != null) {
      try {
        Map currentCartProducts = null;

        currentCartProducts = (Map) OMWrapper.getObjectByName("com.selnolia.reference.appservices.cache.SessionCache");
        // Products are cached per session by SKU. A cached product is returned without being
        // restored again.
        skuBean = (IBizProduct) currentCartProducts.get(sku);
        if (skuBean != null) {
          return skuBean;
        }
        skuBean = (IBizProduct) OMWrapper
            .getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");

        skuBean.setProductID(sku);
        // When the defaultUser property is set, the product is restored with access checks
        // disabled and is always cached.
        if (System.getProperty("defaultUser") != null) {
          DataContext dc = new DataContext();
          dc.disableAccessCheck();
          skuBean.restore(dc, null);
          currentCartProducts.put(sku, skuBean);
          return skuBean;
        } else if (skuBean.restoreAndReturnBoolean()) {
          currentCartProducts.put(sku, skuBean);
          return skuBean;
        } else {
          return null;
        }

      } catch (ICCException e) {
        // An ICCException means the product could not be restored, so null is returned.
        return null;
      }

    } else {
      return skuBean;
    }
  }


  /**
   * This method copies auxiliary prices from a source List to an existing target list. It checks
   * to determine the two lists contain the same price type codes and if they don't it removes and
   * recreates prices in the destination.
   * 
   * 
   * @param destinationIter A ListIterator instance for the destination LineItemAuxiliaryPriceIF
   *        objects.
   * @param destinationType The destination class type.
   * @param sourceIter A ListIterator instance for the source LineItemAuxiliaryPriceIF Objects.
   * @param roundDecimalToListPricePrecision Flag which indicates whether the source auxiliary
   *        prices need to be rounded to Selnolia list price precision.
   * @throws CommerceException
   */
  public static void copyLineItemAuxPrices(ListIterator destinationIter, Class destinationType,
      ListIterator sourceIter, boolean roundDecimalToListPricePrecision) throws CommerceException {
    try {
      // A null source clears the destination. An empty but non-null source gives an empty code
      // set, which also clears any non-empty destination below.
      if (sourceIter == null) {
        // delete destination list
        while (destinationIter.hasNext()) {
          destinationIter.next();
          destinationIter.remove();
        }
        return;
      }
      // Source prices are keyed by price type code, so if a code repeats, the last source entry
      // wins for the in-place update.
      HashMap sourceMap = new HashMap();
      while (sourceIter.hasNext()) {
        IDataLineItemAuxPrice srcPrice = (IDataLineItemAuxPrice) sourceIter.next();
        sourceMap.put(srcPrice.getPriceTypeCode(), srcPrice);
      }
      Set sourceTypeSet = sourceMap.keySet();

      HashSet destTypeSet = new HashSet();
      while (destinationIter.hasNext()) {
        IDataLineItemAuxPrice destPrice = (IDataLineItemAuxPrice) destinationIter.next();
        destTypeSet.add(destPrice.getPriceTypeCode());
      }

      // reset for iterator
      while (destinationIter.hasPrevious()) {
        destinationIter.previous();
      }

      // When both sides hold exactly the same set of price type codes, the destination objects are
      // kept and only their prices are overwritten. Otherwise every destination entry is removed
      // and rebuilt from the source. For example, source {A, B} with destination {B, A} updates in
      // place, while source {A, B} with destination {A} removes A and then adds A and B.
      if (sourceTypeSet.equals(destTypeSet)) {
        // copy the auxiliary prices based on permutation
        while (destinationIter.hasNext()) {
          IDataLineItemAuxPrice destPrice = (IDataLineItemAuxPrice) destinationIter.next();
          IDataLineItemAuxPrice srcPrice =
              (IDataLineItemAuxPrice) sourceMap.get(destPrice.getPriceTypeCode());
          if (!roundDecimalToListPricePrecision) {
            destPrice.setPrice(srcPrice.getPrice());
          } else {
            destPrice.setPrice(roundDecimalToListPricePrecision(srcPrice.getPrice()));
          }
        }
      } else {
        // delete old original line items
        while (destinationIter.hasNext()) {
          destinationIter.next();
          destinationIter.remove();
        }
        // Building sourceMap consumed the source iterator, so it is rewound before the destination
        // is rebuilt. Every source entry is added here, including repeated codes.
        while (sourceIter.hasPrevious()) {
          sourceIter.previous();
        }
        while (sourceIter.hasNext()) {
          IDataLineItemAuxPrice srcPrice = (IDataLineItemAuxPrice) sourceIter.next();
          IDataLineItemAuxPrice destPrice =
              (IDataLineItemAuxPrice) OMWrapper.getObject(destinationType);
          // The price is copied first and rounded afterwards. A null price stays null, because the
          // rounding helper returns null for null.
          destPrice.setPrice(srcPrice.getPrice());
          destPrice.setPriceTypeCode(srcPrice.getPriceTypeCode());
          if (roundDecimalToListPricePrecision) {
            destPrice.setPrice(roundDecimalToListPricePrecision(destPrice.getPrice()));
          }
          destinationIter.add(destPrice);
        }
      }
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  /**
   * This method copies auxiliary prices from a source List to an existing target list. It checks
   * to determine the two lists contain the same price type codes and if they don't it removes and
   * recreates prices in the destination.
   * 
   * 
   * @param destinationIter A ListIterator instance for the destination LineItemAuxiliaryPriceIF
   *        objects.
   * @param destinationType The destination class type.
   * @param sourceList A List instance for the source AuxiliaryPriceIF Objects.
   * @param roundDecimalToListPricePrecision Flag which indicates whether the source auxiliary
   *        prices need to be rounded to Selnolia list price precision.
   * @throws CommerceException
   */
  public static void copyLineItemAuxPricesFromAuxiliaryPriceList(ListIterator destinationIter,
      Class destinationType, List sourceList, boolean roundDecimalToListPricePrecision)
      throws CommerceException {
    try {
      // A null or empty source list clears every destination entry.
      if ((sourceList == null) || (sourceList.isEmpty())) {
        // delete destination list
        while (destinationIter.hasNext()) {
          destinationIter.next();
          destinationIter.remove();
        }
        return;
      }
      HashMap sourceMap = new HashMap();
      ListIterator sourceIter = sourceList.listIterator();
      while (sourceIter.hasNext()) {
        IAuxiliaryPrice srcPrice = (IAuxiliaryPrice) sourceIter.next();
        sourceMap.put(srcPrice.getPriceTypeCode(), srcPrice);
      }
      Set sourceTypeSet = sourceMap.keySet();

      HashSet destTypeSet = new HashSet();
      while (destinationIter.hasNext()) {
        IDataLineItemAuxPrice destPrice = (IDataLineItemAuxPrice) destinationIter.next();
        destTypeSet.add(destPrice.getPriceTypeCode());
      }

      // reset for iterator
      while (destinationIter.hasPrevious()) {
        destinationIter.previous();
      }

      // This follows the same rule as copyLineItemAuxPrices: matching code sets update in place,
      // and differing sets remove and recreate.
      if (sourceTypeSet.equals(destTypeSet)) {
        // copy the auxiliary prices based on permutation
        while (destinationIter.hasNext()) {
          IDataLineItemAuxPrice destPrice = (IDataLineItemAuxPrice) destinationIter.next();
          IAuxiliaryPrice srcPrice =
              (IAuxiliaryPrice) sourceMap.get(destPrice.getPriceTypeCode());
          if (!roundDecimalToListPricePrecision) {
            destPrice.setPrice(srcPrice.getPrice());
          } else {
            destPrice.setPrice(roundDecimalToListPricePrecision(srcPrice.getPrice()));
          }
        }
      } else {
        // delete old original line items
        while (destinationIter.hasNext()) {
          destinationIter.next();
          destinationIter.remove();
        }
        // The source here is a List, so a fresh iterator is taken instead of rewinding the one
        // used to build sourceMap.
        sourceIter = sourceList.listIterator();
        while (sourceIter.hasNext()) {
          IAuxiliaryPrice srcPrice = (IAuxiliaryPrice) sourceIter.next();
          IDataLineItemAuxPrice destPrice =
              (IDataLineItemAuxPrice) OMWrapper.getObject(destinationType);
          if (!roundDecimalToListPricePrecision) {
            destPrice.setPrice(srcPrice.getPrice());
          } else {
            destPrice.setPrice(roundDecimalToListPricePrecision(srcPrice.getPrice()));
          }
          destPrice.setPriceTypeCode(srcPrice.getPriceTypeCode());
          destinationIter.add(destPrice);
        }
      }
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  /**
   * This method builds a list of IAuxiliaryPrice from an existing listiterator of
   * IDataLineItemAuxPrice objects.
   * 
   * 
   * @param sourceIter A ListIterator instance for the source LineItemAuxiliaryPriceIF Objects.
   * @param returnNullForNone Flag which indicates whether null is returned when there are no
   *        source prices.
   * @param roundDecimalToListPricePrecision Flag which indicates whether the source auxiliary
   *        prices need to be rounded to Selnolia list price precision.
   * @return List<IAuxiliaryPrice> a new list of auxiliary prices ... or null if none and
   *         returnNullForNone is set.
   * @throws CommerceException
   */
  public static List buildPriceTypeListFromLineItemAuxPrices(ListIterator sourceIter,
      boolean returnNullForNone, boolean roundDecimalToListPricePrecision)
      throws CommerceException {
    try {
      // Null is returned only when the iterator is empty and returnNullForNone is set. With the
      // flag clear, an empty list is returned.
      if ((!sourceIter.hasNext()) && (returnNullForNone)) {
        return null;
      }
      ArrayList priceTypeList = new ArrayList();
      PriceTypeHelper priceTypeHelper =
          (PriceTypeHelper) OMWrapper.getObject(PriceTypeHelper.class);
      while (sourceIter.hasNext()) {
        IDataLineItemAuxPrice srcPrice =
            (IDataLineItemAuxPrice) sourceIter.next();
        Long priceTypeCode = srcPrice.getPriceTypeCode();
        // Each price type is resolved from its code, so the new auxiliary prices carry price type
        // objects rather than bare codes.
        IPriceType priceType = priceTypeHelper.getPriceType(priceTypeCode);
        BigDecimal price = srcPrice.getPrice();
        if (roundDecimalToListPricePrecision) {
          price = roundDecimalToListPricePrecision(price);
        }
        IAuxiliaryPrice auxPrice =
            (IAuxiliaryPrice) OMWrapper.getObject(IAuxiliaryPrice.class, priceType, price);
        priceTypeList.add(auxPrice);
      }
      return priceTypeList;
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  /**
   * This method clones a List of IAuxiliaryPrice into a new cloned List.
   * 
   * 
   * @param sourceList A list of IAuxiliaryPrice objects.
   * @return List<IAuxiliaryPrice> a new list of auxiliary prices ... or null if none.
   * @throws CommerceException
   */
  public static List clonePriceTypeList(List sourceList) throws CommerceException {
    // A null list gives null, and an empty list gives a new empty list.
    if (sourceList == null) {
      return null;
    }
    try {
      PriceTypeHelper priceTypeHelper =
          (PriceTypeHelper) OMWrapper.getObject(PriceTypeHelper.class);
      ArrayList destinationList = new ArrayList();
      ListIterator iter = sourceList.listIterator();
      while (iter.hasNext()) {
        IAuxiliaryPrice sourceAuxPrice = (IAuxiliaryPrice) iter.next();
        Long sourcePriceType = sourceAuxPrice.getPriceTypeCode();
        // The BigDecimal price is shared with the source entry, which is harmless because
        // BigDecimal is immutable. The auxiliary price objects themselves are new.
        BigDecimal sourcePrice = sourceAuxPrice.getPrice();
        IPriceType priceType = priceTypeHelper.getPriceType(sourcePriceType);
        IAuxiliaryPrice destinationAuxPrice =
            (IAuxiliaryPrice) OMWrapper.getObject(IAuxiliaryPrice.class, priceType, sourcePrice);
        destinationList.add(destinationAuxPrice);
      }
      return destinationList;
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  /**
   * This function copies original prices from the lineitem being copied to the target line item,
   * provided their price type is not already present in the target prices.
   * 
   * @param auxPrices - the existing auxiliary prices of the target line item
   * @param originalPricesIter - iterator for original line item (which is copied from).
   */
  public static void addLineItemAuxPricesNotAlreadyInList(List auxPrices, ListIterator originalPricesIter)
      throws InquiryListAPIException {
    // The method returns without changing auxPrices when either argument is null or there are no
    // original prices. Otherwise auxPrices is modified in place.
    if (auxPrices==null||
        originalPricesIter==null ||
        !originalPricesIter.hasNext() ) {
      return;
    }
    
        HashSet priceTypesInList = new HashSet();
        for (int i = 0; i < auxPrices.size(); i++) {
          IDataLineItemAuxPrice liap = (IDataLineItemAuxPrice) auxPrices.get(i);
          priceTypesInList.add(liap.getPriceTypeCode());
        }
        while (originalPricesIter.hasNext()) {
          IDataLineItemAuxPrice liap = (IDataLineItemAuxPrice) originalPricesIter.next();
          // Adding each new code to the set means that only the first original price for a
          // repeated code is copied.
          if (!priceTypesInList.contains(liap.getPriceTypeCode())) {
            auxPrices.add(liap);
            priceTypesInList.add(liap.getPriceTypeCode());
          }
        }
  }
  /**
   * This function determines whether two lists/listiterators are logically the same, based
   * on price type code and price value. Note this method assumes that the order of the list
   * supporting the listiterator doesn't imply importance of lineitemauxprices.
   * 
   * @param listA A ListIterator for LineItemAuxPriceDataIF object.
   * @param listB A ListIterator for LineItemAuxPriceDataIF object.
   * @return boolean true if lists are logically the same, false otherwise.
   */
  public static boolean isLineItemAuxPriceListsSame(ListIterator listA, ListIterator listB) {
    // Two null iterators count as the same, and exactly one null counts as different.
    if (listA == null) {
      if (listB == null) {
        return true;
      }
      return false;
    }
    if (listB == null) {
      return false;
    }
    HashMap aSet = new HashMap();
    HashSet bTypes = new HashSet();
   // If listA holds a price type code more than once, only the last entry for that code is
   // compared.
   while (listA.hasNext()) {
     IDataLineItemAuxPrice liap = (IDataLineItemAuxPrice) listA.next();
     aSet.put(liap.getPriceTypeCode (), liap);
   }
   // Each entry of listB must find an entry in listA with the same price type code and a
   // numerically equal price. Both iterators are consumed by this call.
   while (listB.hasNext()) {
     IDataLineItemAuxPrice b_liap = (IDataLineItemAuxPrice) listB.next();
     bTypes.add(b_liap.getPriceTypeCode ());
     IDataLineItemAuxPrice a_liap = (IDataLineItemAuxPrice) aSet.get(b_liap.getPriceTypeCode ());
     if (a_liap == null) {
       return false;
     }
     // compareTo ignores scale, so prices 1.0 and 1.00 count as equal here, although
     // BigDecimal.equals would not treat them as equal.
     if (( !(b_liap.getPriceTypeCode ()).equals(a_liap.getPriceTypeCode ())) ||
     ( b_liap.getPrice().compareTo(a_liap.getPrice ())!=0)) {
      return false;
     }
   }
    return bTypes.size() == aSet.size();
  }

  /**
   *This method determine if the list in InquiryListAPI should be set in session. Lists of type
   *150, 130 and 140 are not set in session.
   *@param inquiryListType
   *@return boolean. if true the the list should be set in session, if not false
   */
  private static boolean checkListTypeToSetSession(int inquiryListType) {
    // Only types 150, 130 and 140 are excluded. Every other value, including unknown ones, is set
    // in the session.
    if ((inquiryListType != 150)
        && (inquiryListType != 130)
        && (inquiryListType != 140)) {
      return true;
    }
    return false;

  }

  /**
   * This method is used to remove the registry list type (150) from an input list of inquiry list
   * types, so that no registry list is created through the ajax list creation.
   * 
   * @param inquiryLists
   * @return the given list without the registry list type
   */
  public static ArrayList removeInquiryListsAjaxCreation(ArrayList inquiryLists) {
    Long registryCode = new Long(150L);
    // The entry must be a Long to match. An Integer 150 is not equal to Long 150 and would stay.
    // Only the first occurrence is removed, and the given list itself is modified and returned.
    if (inquiryLists.indexOf(registryCode) != -1) {
      inquiryLists.remove(registryCode);
    }
    return inquiryLists;
  }

  /**
   * This method is used to get the login of the default target user and return the key of this
   * user.
   * 
   * @return the key of the default target user, or null if there is none
   * @throws ICCException
   */
  public static Long getDefaultTargetUserKey() throws ICCException {
    String userlogin = CommerceUtils.getDefaultTargetUser();
    // Both a null and an empty default login mean there is no target user, so null is returned.
    if ((userlogin == null) || ("".equals(userlogin))) {
      return null;
    }

    IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
    IAccUserContactHelper userContactHelper = iUserMgrAPI.getUserContactHelper(userlogin);
    return userContactHelper.getDataBean().getUserKey();
  }

  /**
   * This method is used to round off the input amount to 2 digits after decimal, rounding half up.
   * Note: Don't use the regular rounding off method FormattingUtils.truncate_decimal. It has an
   * different behavior.
   * 
   * @param originalAmount
   * @return BigDecimal
   */
  public static BigDecimal roundAmountForDeltaCalculation(BigDecimal originalAmount) {
    // Rounding is half up at two decimals, and setScale also pads the scale. For example, 2.345
    // becomes 2.35, 2.344 becomes 2.34, -2.345 becomes -2.35, and 5 becomes 5.00. A null amount
    // throws NullPointerException.
    originalAmount = originalAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
    return originalAmount;
  }
}
