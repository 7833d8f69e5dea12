/*
 * Declares the partner and user restriction of a commerce search: a set of partner keys and a
 * partner name, the user by key, ID, first name and last name, and a rep as an
 * IRdUserContactHelper.
 */
package com.selnolia.api.apps.commerce.query;

import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;

/**
 * The partner and user a commerce search is restricted to.
 */
public interface ICommerceQueryPartnerUserInfo {

  /**
   * Each reset method clears one group of attributes: partner, user or rep.
   */
  void resetPartnerAttributes();

  void resetUserAttributes();

  void resetRepAttributes();

  Long getUserKey();

  void setUserKey(Long userKey);

  boolean getIsCurrentSearchOnSinglePartnerKey();

  void setPartnerName(String partnerName);

  void setUserID(String userID);

  void setUserFirstName(String userFirstName);

  void setUserLastName(String userLastName);

  String getUserID();

  Long[] getPartnerKeys();

  String getPartnerName();

  String getUserFirstName();

  String getUserLastName();

  void print();

  void setPartnerKeys(Long[] newPartnerKeys);

  IRdUserContactHelper getRep();

  void setRep(IRdUserContactHelper iRdUserContactHelperRep);
}
