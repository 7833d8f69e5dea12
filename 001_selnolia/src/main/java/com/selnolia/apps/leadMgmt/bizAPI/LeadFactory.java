/*
 * Hands out new, empty lead-management data beans. Each method asks OMWrapper.getObject for the
 * bean class and casts the result back to that class. The factory keeps no state and cannot be
 * instantiated, so every call is independent. Lead's constructor, for one, starts each opportunity
 * from getNewLeadBean.
 */
package com.selnolia.apps.leadMgmt.bizAPI;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadNotificationInfoBean;
import com.selnolia.bean.simple.LeadSelectionBean;
import com.selnolia.bean.simple.LeadXAddressBean;
import com.selnolia.bean.simple.LeadXContactInfoBean;
import com.selnolia.bean.simple.LeadXNotesBean;
import com.selnolia.bean.simple.LeadXPhonesBean;
import com.selnolia.bean.simple.PartnerLeadListBean;

/**
 * Makes the new (empty) data beans of the lead management through the object manager.
 */
public class LeadFactory {

  /**
   * The constructor is private so the class is used only through its static methods.
   */
  private LeadFactory() {
  }

  /**
   * Any ICCException from the object manager goes to the caller unchanged. The cast assumes the
   * manager returns a LeadBean for LeadBean.class; anything else fails with a ClassCastException
   * here.
   */
  public static LeadBean getNewLeadBean() throws ICCException {
    return (LeadBean) OMWrapper.getObject(LeadBean.class);
  }

  public static LeadXContactInfoBean getNewLeadXContactInfoBean() throws ICCException {
    return (LeadXContactInfoBean) OMWrapper.getObject(LeadXContactInfoBean.class);
  }

  public static LeadXAddressBean getNewLeadXAddressBean() throws ICCException {
    return (LeadXAddressBean) OMWrapper.getObject(LeadXAddressBean.class);
  }

  public static LeadXPhonesBean getNewLeadXPhonesBean() throws ICCException {
    return (LeadXPhonesBean) OMWrapper.getObject(LeadXPhonesBean.class);
  }

  public static LeadXNotesBean getNewLeadXNotesBean() throws ICCException {
    return (LeadXNotesBean) OMWrapper.getObject(LeadXNotesBean.class);
  }

  public static LeadNotificationInfoBean getNewLeadNotificationInfoBean() throws ICCException {
    return (LeadNotificationInfoBean) OMWrapper.getObject(LeadNotificationInfoBean.class);
  }

  public static LeadSelectionBean getNewLeadSelectionBean() throws ICCException {
    return (LeadSelectionBean) OMWrapper.getObject(LeadSelectionBean.class);
  }

  public static PartnerLeadListBean getNewPartnerLeadListBean() throws ICCException {
    return (PartnerLeadListBean) OMWrapper.getObject(PartnerLeadListBean.class);
  }
}
