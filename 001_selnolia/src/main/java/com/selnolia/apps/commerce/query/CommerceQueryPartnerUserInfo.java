/*
 * Holds the partner, user and sales-rep search criteria of a commerce query, and keeps partner and
 * user criteria from being active at the same time. Setting a single partner key looks up the
 * partner name through the object manager and clears the user fields. Setting a user key looks up
 * the login and names and clears the partner fields. A failed lookup clears both groups. The rep
 * helper is stored on its own, and neither group's setters or resets touch it.
 */
package com.selnolia.apps.commerce.query;

import com.selnolia.api.apps.commerce.query.ICommerceQueryPartnerUserInfo;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccLightWeightPartner;
import com.selnolia.bean.simple.IRdUser;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the partner, user and rep search parameters
 * of a commerce query.
 */
public class CommerceQueryPartnerUserInfo
  implements ICommerceQueryPartnerUserInfo, Serializable {

  private static final Logger log = LogManager.getLogger(CommerceQueryPartnerUserInfo.class);
  
  public CommerceQueryPartnerUserInfo() {
  }

  /**
   * Clears only the partner criteria; user and rep fields are kept.
   */
  public void resetPartnerAttributes() {
    this.partnerName=null;
    this.partnerKeys=null;
  }

  public void setPartnerName(String partnerName) {
    this.partnerName=partnerName;
  }

  public String getPartnerName() {
    return partnerName;
  }
  
  /**
   * True only for a non-null array of exactly one element, even when that element is null.
   */
  public boolean getIsCurrentSearchOnSinglePartnerKey() {
    if (partnerKeys != null && partnerKeys.length == 1) {
      return true;
    }
    return false;
  }

  public boolean getIsCurrentSearchOnMultiplePartnerKeys() {
    if (partnerKeys != null && partnerKeys.length > 1) {
      return true;
    }
    return false;
  }

  /**
   * An empty or null array clears the partner criteria. One key triggers a name lookup. Two or
   * more keys are stored as given and clear the name and user fields. For example, {5L} followed
   * by {5L} returns at the same-key check with no second lookup.
   */
  public void setPartnerKeys(Long[] newPartnerKeys) {

    if (newPartnerKeys == null || newPartnerKeys.length == 0) {
      resetPartnerAttributes();
      return;
    }
    
    //Set partner key and lookup partner name
    //Override partner name setting
    int noNewPartners=newPartnerKeys.length;

    if (noNewPartners == 1) {

      Long newPartnerKeyToSearchOn=newPartnerKeys[0];

      //If search is already against a single partner key
      //return immediately if same partner key
      if (getIsCurrentSearchOnSinglePartnerKey()) {
        // Skips the lookup when the new key equals the one already stored; a null on either side
        // always goes on to the lookup path.
        Long currentPartnerKeySearchedOn=partnerKeys[0];
        if (currentPartnerKeySearchedOn!=null && newPartnerKeyToSearchOn!=null) {
          if (currentPartnerKeySearchedOn.equals(newPartnerKeyToSearchOn)) {
            return;
          }
        }
      }

      partnerKeys=newPartnerKeys;

      // A single null key is stored but not looked up, so the previous partner name and user
      // fields remain.
      if (newPartnerKeyToSearchOn!=null) {
        try {
          IPartnerMgrAPI iPartnerMgrAPI=(IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
          IAccLightWeightPartner partner=iPartnerMgrAPI.getLightWeightPartner(newPartnerKeyToSearchOn);
          setPartnerName(partner.getPartnerName());	      
          resetUserAttributes();
        }
        catch (Exception e) {
          resetUserAttributes();
          resetPartnerAttributes();
        }
      }
    }
    else {

      //Multiple partner keys to search on
      //Any user-partner info overriden
      partnerKeys=newPartnerKeys;
      partnerName=null;
      resetUserAttributes();
    }
  }
    
  public Long[] getPartnerKeys() {
    return partnerKeys;
  }
  
  /**
   * Clears the user key, login and names together; partner and rep fields are kept.
   */
  public void resetUserAttributes() {
    this.userKey=null;
    this.userID=null;
    this.userFirstName=null;
    this.userLastName=null;
  }

  public void setUserID(String userID) {
    this.userID=userID;
  }

  public String getUserID() {
    return userID;
  }

  /**
   * An equal non-null key returns early, so a repeated call does not repeat the lookup.
   */
  public void setUserKey(Long userKey) {

    if (this.userKey != null && userKey != null
        && this.userKey.equals(userKey)) {
      return;
    }
    
    // The key is stored before the lookup, and the catch block clears it again on failure.
    this.userKey=userKey;
    
    //If user Key is not null override user ID, first and last name
    //and reset the partner info; if the user cannot be looked up
    //both user and partner info are reset
    if (userKey != null) {  
      try {

        IUserMgrAPI iUserMgrAPI=(IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
        IRdUser user=iUserMgrAPI.getUserHelper(userKey).getDataBean();
        setUserID(user.getUserLogin());
        setUserFirstName(user.getFirstName());
        setUserLastName(user.getLastName());
        // A resolved user replaces any partner criteria.
        resetPartnerAttributes();
        
      }
      catch (Exception e) {
        resetUserAttributes();
        resetPartnerAttributes();
      }
    }
  }

  public Long getUserKey() {
    return userKey;
  }

  public void setUserFirstName(String userFirstName) {
    this.userFirstName=userFirstName;
  }

  public String getUserFirstName() {
    return userFirstName;
  }

  public void setUserLastName(String userLastName) {
    this.userLastName=userLastName;
  }

  public String getUserLastName() {
    return userLastName;
  }

  public void setRep(IRdUserContactHelper iRdUserContactHelperRep) {
    this.iRdUserContactHelperRep=iRdUserContactHelperRep;
  }

  public IRdUserContactHelper getRep() {
    return iRdUserContactHelperRep;
  }
  
  public void resetRepAttributes() {
    this.iRdUserContactHelperRep=null;
  }
  
  /**
   * Writes the criteria at debug level, with each partner key on its own log line; every key
   * except the last carries a trailing comma. The rep is not written.
   */
  public void print() {
    log.debug("Partner Name : "+getPartnerName());
    Long[] partnerKeys=getPartnerKeys();
    if (partnerKeys != null) {
      int noPartners=partnerKeys.length;
      log.debug("Partner Keys : ");
      for (int i = 0; i < noPartners; i++) {
        if (i < noPartners-1) {
          log.debug(partnerKeys[i]+",");
        }
        else {
          log.debug(partnerKeys[i]+"");
        }
      }
    }
    log.debug("User ID : "+getUserID());
    log.debug("User Key : "+getUserKey());
    log.debug("User First Name : "+getUserFirstName());
    log.debug("User Last Name : "+getUserLastName());
  }

  protected String partnerName=null;
  protected Long[] partnerKeys=null;
  protected Long userKey=null;
  protected String userID=null;
  protected String userFirstName=null;
  protected String userLastName=null; 
  protected IRdUserContactHelper iRdUserContactHelperRep=null;
}
