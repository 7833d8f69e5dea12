/*
 * Declares how a user's default lists are kept. Each default links a user key and a default type
 * to one list key, and IDataUserXCartDefaults is the record that holds that link. The default
 * types are the codes of ICommerceConstants: cart 10, wish list 20, template 30, baby registry 40
 * and wedding registry 50. Methods read the link, set or erase it, and fetch or create the list
 * behind it.
 */
package com.selnolia.api.apps.commerce;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IDataUserXCartDefaults;

/**
 * The default lists (cart, wish list, template, registries) of a user.
 */
public interface ICartDefaults {

  IInquiryList getInquiryList(Long lListKey, int iInquiryListType) throws CommerceException;

  /**
   * Finds the default record by the list's key; the overload below finds it by user key and
   * default type instead.
   */
  IDataUserXCartDefaults getDefaultCartInfo(Long cartKey) throws ObjMgrException, DataServicesException;

  IDataUserXCartDefaults getDefaultCartInfo(Long userKey, Long defaultType) throws ObjMgrException, DataServicesException;

  void eraseDefaultCart(Long userKey, Long defaultType) throws InquiryListAPIException, ObjMgrException, DataServicesException, CommerceException;

  void setAsDefaultCart(Long userKey, Long defaultType, Long cartKey) throws InquiryListAPIException, ObjMgrException, DataServicesException;

  IInquiryList getInquiryListForWishList(Long userKey) throws ObjMgrException, ICCException, DataServicesException, CommerceException;

  Long getDefaultWishlistKey(Long userKey) throws ObjMgrException, DataServicesException, CommerceException;

  IOrderInquiryList getDefaultOIL(Long userKey, Long defaultCode) throws ObjMgrException, DataServicesException, CommerceException;

  /**
   * subType is a registry sub type such as REGISTRY_TYPE_CODE_BABY (20), and here the kind of list
   * comes as an int inquiry list type, not a Long default type as in setAsDefaultCart.
   */
  void setActiveRegistry(Long userKey, int iInquiryListType, Long cartKey, Long subType) throws CommerceException;

  void setDefaultCart(Long userKey, int iInquiryListType, Long cartKey) throws CommerceException;

  Long getDefaultTemplateKey(Long userKey) throws ObjMgrException, DataServicesException, CommerceException;

  IInquiryList createNewCart(String szListName, int iInquiryListType) throws CommerceException;
}
