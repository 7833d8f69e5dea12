/*
 * Declares the user property (preference) operations for a storefront. It creates and lists a
 * storefront's property definitions, reads and writes a user's values, and deletes or uncaches
 * them. Users are given either as an authentication User or as an IRdUserContactHelper, so a
 * caller holding either kind can reach the same values.
 */
package com.selnolia.api.apps.profileMgr.preferences;

import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdUserXPropertyValue;
import com.selnolia.bean.simple.UserPropertyListBean;
import com.selnolia.bean.simple.UserXPropertyValueListBean;
import com.selnolia.dcm.authentication.User;

/**
 * The preferences (properties) of users (implemented by
 * com.selnolia.apps.profileMgr.preferences.UserPropertyMgr).
 */
public interface IUserPropertyMgr {

  public void createBaseUserPropertiesForStorefront(Long storefrontKey) throws ICCException;

  public UserPropertyListBean getUserPropertyListForStorefront(Long storefrontKey) throws ICCException;

  public UserXPropertyValueListBean getUserPropertyValueList(User user) throws ICCException;

  public UserXPropertyValueListBean getUserPropertyValueList(IRdUserContactHelper user) throws ICCException;

  /**
   * Looks a value up by property name and returns it as text, while the setters below take the
   * property's key.
   */
  public String getUserPropertyValueAsString(User user, String propName) throws ICCException;

  /**
   * Returns the stored value record rather than only the string that was passed in.
   */
  public IRdUserXPropertyValue setUserPropertyValue(User user, Long propKey, String value) throws ICCException;

  public IRdUserXPropertyValue setUserPropertyValue(IRdUserContactHelper user, Long propKey, String value) throws ICCException;

  public void deleteAllUserPropertyValues(Long userKey) throws ICCException;

  /**
   * The only method here that declares no exception.
   */
  public void clearUserPropertyValueCache();

  /**
   * The caller passes the inquiry list factory, so the cart comes from whichever list type's
   * factory is given.
   */
  public void createNewCartAndSetDefault(IInquiryListFactory factory, Long userKey) throws ICCException;
}
