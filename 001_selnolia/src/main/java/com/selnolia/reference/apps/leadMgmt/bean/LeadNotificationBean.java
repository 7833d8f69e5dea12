package com.selnolia.reference.apps.leadMgmt.bean;

import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccLeadXContactInfo;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadNotificationInfoBean;
import com.selnolia.bean.simple.LeadXContactInfoBean;

import java.text.MessageFormat;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *         lead management application that generates notifications to end users.
 */
public class LeadNotificationBean {

  private static final Logger logger;
  private static final Logger log;

  static {
    log = LogManager.getLogger(LeadNotificationBean.class);
    logger = log;
  }

  /**
   * The only public constructor builds everything from a lead bean and a user key.
   */
  private LeadNotificationBean() {
  }

  /**
   * There are four different parties singed up, Header , Header Contact , User ,
   * and Partner
   * 
   * Beans need to be razed upwards. Assuming LeadBean is available LeadHeader ->
   * AContact(0-Primary) if AContact has parent. LeadHeader->AContact (parent)
   * AContact->Partner HeaderXContact->User
   */

  public LeadNotificationBean(LeadBean leadBean, Long UserKey) throws ICCException {
    // get lead user info
    leadMgmtAPI = (ILeadMgmt) (OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt"));
    // userInfo describes the given user; adminInfo describes whoever created the lead. Each needs
    // one lookup through the lead API.
    userInfo = leadMgmtAPI.getNewLeadNotificationInfo(UserKey);
    // get lead admin info
    adminInfo = leadMgmtAPI.getNewLeadNotificationInfo(leadBean.getCreatedBy());
    // get the primary Account Contact Bean (contact type 20), falling back to the first contact
    ListIterator contactList = leadBean.getLeadXContactInfoIterator();
    // primaryCount only lets the first contact serve as a fallback. The loop stops at the first
    // contact of type 20. With no contacts, aContactBean stays null and every contact getter
    // throws NullPointerException.
    int primaryCount = 0;
    while (contactList.hasNext()) {
      LeadXContactInfoBean tempBean = (LeadXContactInfoBean) contactList.next();
      if (primaryCount == 0) {
        aContactBean = tempBean;
      }
      // The null check keeps a contact with no type from being unboxed. Such a contact is passed
      // over, not treated as a match.
      if ( (tempBean.getContactType() != null)
          && (tempBean.getContactType().intValue() == 20)) {
        aContactBean = tempBean;
        break;
      }
      primaryCount++;
    }
    // get lead Header info
    LeadHeaderKey = leadBean.getLeadKey();
    LeadHeaderName = leadBean.getName();
  
    LeadPriority = leadBean.getLeadPriorityString();
  }

  // email notification attributes

  // Leads Attributes
  private Long LeadHeaderKey = null;
  private String LeadHeaderName = null;
  private String LeadPriority = null;

  // Lead Notification Types
  private int notificationType = -1;
  /**
   * The type stays -1 and the text stays empty until a caller sets them.
   */
  private String notificationText = "";

  // User attributes ---> Lead Assignment
  private IAccLeadXContactInfo aContactBean = null;
  // info from owners of executing partners.
  private LeadNotificationInfoBean userInfo = null;

  // Admin attributes ---> Lead Create/Update
  // may be need for model when Enterprise user creates partner's lead
  private LeadNotificationInfoBean adminInfo = null;

  private ILeadMgmt leadMgmtAPI = null;

  // Leads Getter and Setter
  public String getPartnerName() {
    return userInfo.getPartnerName();
  }

  public String getLeadName() {
    return LeadHeaderName;
  }

  public Long getLeadKey() {
    return LeadHeaderKey;
  }

  // End Users Getter and Setter
  public String getContactTitle() {
    String temp = aContactBean.getUserTitle();
    // MessageFormat prints a null argument as "null", so a missing title becomes empty. First and
    // last names get no such guard.
    if (temp == null) {
      temp = "";
    }
    return temp;
  }

  public String getContactLastName() {
    return aContactBean.getLastName();
  }

  public String getContactFirstName() {
    return aContactBean.getFirstName();
  }

  public String getContactName() throws ICCException {
    ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.leadMgmt.LeadMgmtResourceBundle");
    // The pattern comes from the lead resource bundle. Its arguments are {0} title, {1} first name
    // and {2} last name, in that order.
    MessageFormat form = new MessageFormat(bundle.getString("CMGT_LEAD_FULL_NAME_FORMAT"));
    Object formatObject[] = { getContactTitle(), getContactFirstName(), getContactLastName() };
    return form.format(formatObject);
  }

  public String getCompanyName() {
    return aContactBean.getCompany();
  }

  // Lead User Getters and Setters
  public String getLeadUserFirstName() {
    return userInfo.getFirstName();
  }

  public String getLeadUserLastName() {
    return userInfo.getLastName();
  }

  public String getLeadUserEmail() {
    return userInfo.getEmailAddress();
  }

  // Lead Admin Getters and Setters
  public Long getLeadCreatorKey() {
    return adminInfo.getUserKey();
  }

  public String getLeadCreatorEmail() {
    return adminInfo.getEmailAddress();
  }

  public String getLeadCreatorFirstName() {
    return adminInfo.getFirstName();
  }

  public String getLeadCreatorLastName() {
    return adminInfo.getLastName();
  }

  // extra attributes for Subscription only
  public String getLeadUserName() {
    return userInfo.getUserName();
  }

  // extra attributes for Subscription only Enterprise ManufaturerName
  public String getEnterpriseName() throws ICCException {
    return LegacyPreferences.getString("Hosting.ManufacturerName");
  }

  // Other Getter and setters
  public int getNotificationType() {
    return notificationType;
  }

  public void setNotificationType(int Ntype) {
    notificationType = Ntype;
  }

  public String getLeadPriority() {
    return LeadPriority;
  }

  public String getNotificationText() {
    return notificationText;
  }

  public void setNotificationText(String message) {
    notificationText = message;
  }

  // direct partners have commerce category 2
  public boolean getIsDirect() {
    // This returns false when the partner lookup throws ICCException, and the failure is only
    // logged. It returns true only when the commerce category is exactly 2.
    boolean result = false;
    try {
      Long partnerKey = userInfo.getPartnerKey();
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
      IRdPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
      if (partnerHelper.getDataBean().getCommerceCategory().intValue() == 2) {
        result = true;
      } else {
        result = false;
      }
    } catch (ICCException ex) {
      logger.warn(ex.getUserMessage());
    }

    return result;
  }

  public boolean getIsEnterprise() {
    // Like getIsDirect, this falls back to false and logs a warning when the partner API throws
    // ICCException.
    boolean result = false;
    try {
      Long partnerKey = userInfo.getPartnerKey();
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
      result = iPartnerMgrAPI.isEnterprisePartner(partnerKey);
    } catch (ICCException ex) {
      logger.warn(ex.getUserMessage());
    }

    return result;
  } // end of method isEnterprise

}
