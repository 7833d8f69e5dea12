package com.selnolia.api.apps.leadMgmt;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccLead;
import com.selnolia.bean.simple.IAccLeadCreateList;
import com.selnolia.bean.simple.IAccLeadXAddress;
import com.selnolia.bean.simple.IAccLeadXContactInfo;
import com.selnolia.bean.simple.IAccLeadXNotes;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadCreateListResultBean;
import com.selnolia.bean.simple.LeadNotificationInfoBean;
import com.selnolia.bean.simple.LeadSelectionBean;

import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Lead management: leads (the enterprise's) and opportunities (a lead assigned to a partner),
 * their notes, assignment to partners and notifications. The implementation is the object map's
 * entry for this interface.
 */
public interface ILeadMgmt {

  /**
   * Creates the leads of an uploaded LeadCreateList for the user; failures are reported per lead
   * in the result.
   */
  public LeadCreateListResultBean createXMLLead(IAccLeadCreateList inBean, Long userKey) throws ICCException;

  public IAccLead getLead(Long leadKey) throws ICCException;

  public IAccLead getNewLead() throws ICCException;

  public IAccLeadXContactInfo getNewLeadXContactInfo() throws ICCException;

  public IAccLeadXAddress getNewLeadXAddress() throws ICCException;

  public LeadNotificationInfoBean getNewLeadNotificationInfo(Long userKey) throws ICCException;

  /**
   * Stores the lead; a new one gets its keys, access control, a proposal and the creation
   * notification.
   */
  public IAccLead persistLead(IAccLead leadHeader) throws ICCException;

  /**
   * As persistLead(leadHeader); bIsLead false stores an opportunity.
   */
  public IAccLead persistLead(IAccLead leadHeader, boolean bIsLead) throws ICCException;

  /**
   * The leads, opportunities, notes or partners (by the list bean's class) the selection asks
   * for.
   */
  public IDataList getDataBeanList(IDataList listBean, LeadSelectionBean selectionBean) throws ICCException;

  public IAccLeadXNotes createLeadNote(Long leadHeaderKey, String note, int LeadACLCode, boolean isNew)
      throws ICCException;

  public IAccLeadXNotes createLeadNote(Long leadHeaderKey, Long leadDetailKey, String note, int LeadACLCode,
      boolean isNew) throws ICCException;

  public LeadSelectionBean getSelectionForRecommendedPartners(IAccLead leadBean, LeadSelectionBean selectionBean)
      throws ICCException;

  public LeadSelectionBean getSelectionForRecommendedPartners(IAccLead leadBean) throws ICCException;

  public Vector getFiltredRecommendedPartners(IAccLead leadHeader) throws ICCException;

  /**
   * Assigns the lead to each partner (PartnerLeadBean) and notifies them.
   */
  public void AssignLeadToPartners(Vector partners, IAccLead leadBean) throws ICCException;

  /**
   * Assigns the leads (key to name) to the partners (key to name), each to the partner's user
   * (partner key to user key).
   */
  public void AssignLeadsToPartners(Long leadKey, String leadName, IDsQuery queryObj, Hashtable users,
      Hashtable partners, Hashtable leads) throws ICCException;

  public void notification(IAccLead leadHeader, Long userKey, String notificationText, int notificationType)
      throws ICCException;

  public void notification(IAccLead leadHeaderBean, Long userKey, int notificationType) throws ICCException;

  public void notificationOpportunity(LeadBean leadBean, Long userKey, String notificationText,
      int notificationType) throws ICCException;

  public void setAccessControl(IData bean, int ACLCode, boolean isNew) throws ICCException;

  public ListIterator setPhoneByType(ListIterator phonesList, Long type, String phoneNumber) throws ICCException;
}
