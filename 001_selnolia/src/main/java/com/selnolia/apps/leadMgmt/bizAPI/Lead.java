package com.selnolia.apps.leadMgmt.bizAPI;

import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.apps.leadMgmt.LeadDetailAPIException;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadXContactInfoBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.leadMgmt.LeadConstants;

import java.util.ListIterator;

/**
 * An opportunity: a lead assigned to a partner. It is a copy of the lead (header and contacts)
 * with its own status, owned by the partner's user.
 */
public class Lead {

  /** Lead types. */
  public static final Long LEAD_TYPE_LEAD = new Long(10);
  public static final Long LEAD_TYPE_OPPORTUNITY = new Long(20);

  /** Selection flags of the note lists: a lead with its opportunities' notes, an opportunity with its
   *  lead's notes. */
  public static final String FLAG_LEAD_N_OPPORTUNITY = "LeadNOpportunity";
  public static final String FLAG_OPPORTUNITY_N_PARENT = "OpportunityNParent";

  protected LeadBean m_leadBean = null;

  /** The user the opportunity is handed to once stored. */
  protected Long m_ownerKey = null;

  /**
   * A new opportunity of the lead for the partner, owned by the user.
   */
  public Lead(LeadBean parentLead, Long partnerKey, Long userKey) throws ICCException {
    m_leadBean = LeadFactory.getNewLeadBean();
    // Everything but the generated keys, contacts with their addresses and phones included: the
    // copy takes the children read so far, so they are read first.
    for (ListIterator it = parentLead.getLeadXContactInfoIterator(); it.hasNext();) {
      LeadXContactInfoBean contact = (LeadXContactInfoBean) it.next();
      contact.getLeadXAddressIterator();
      contact.getLeadXPhonesIterator();
    }
    parentLead.copyBean(m_leadBean, true, true);
    m_leadBean.setLeadKey(null);
    m_leadBean.setLeadType(LEAD_TYPE_OPPORTUNITY);
    m_leadBean.setParentLeadKey(parentLead.getLeadKey());
    m_leadBean.setAssignedPartnerKey(partnerKey);
    m_leadBean.setOpportunityStatusCode(LeadConstants.NEW_LEAD_DETAIL_STATUS);
    m_leadBean.setLeadStatusCode(LeadConstants.LEAD_HEADER_STATUS_ASSIGNED_CODE);
    Long currentUserKey = User.getCurrentUser().getUserKey();
    // The creator owns it until it is stored with its access control (only the owner may attach
    // one); save then hands it to the partner's user.
    m_leadBean.setOwnedBy(currentUserKey);
    m_ownerKey = userKey != null ? userKey : currentUserKey;
    m_leadBean.setCreatedBy(currentUserKey);
    m_leadBean.setUpdatedBy(currentUserKey);
  }

  /**
   * Stores the opportunity (a new one gets its keys and access control) and gives it to its user.
   *
   * @throws LeadDetailAPIException when it cannot be stored
   */
  public void save() throws LeadDetailAPIException {
    try {
      ILeadMgmt leadMgmtAPI = (ILeadMgmt) OMWrapper.getObjectByName(ILeadMgmt.class.getName());
      leadMgmtAPI.persistLead(m_leadBean, false);
      AccessControlFactory.getACLBuilder().changeOwnership(m_leadBean.getOwnedBy().intValue(), m_ownerKey.intValue(),
          m_leadBean, true);
    } catch (ICCException e) {
      throw new LeadDetailAPIException("CMGT_LEAD_DETAIL_SAVE_FAILURE", e);
    }
  }
}
