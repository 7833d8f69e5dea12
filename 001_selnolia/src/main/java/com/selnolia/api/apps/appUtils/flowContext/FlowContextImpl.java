/*
 * Holds one flow's id and an optional override user. getEffectiveUser falls back to the logged-in
 * user from User.getCurrentUser whenever no override is set. getEffectivePartner resolves the
 * effective user's partner key through the partner manager taken from the object map. It is
 * Serializable so that FlowManagerImpl can keep it in the "FlowContext" session attribute.
 */
package com.selnolia.api.apps.appUtils.flowContext;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.dcm.authentication.User;

import java.io.Serializable;

/**
 * A flow of the object map (IFlowContext).
 */
public class FlowContextImpl implements IFlowContext, Serializable {

  /** The flow of a session nobody set one for. */
  public static final String DEFAULT_FLOW = "DEFAULT_FLOW";

  private String m_flowId = DEFAULT_FLOW;
  /**
   * Null means no override, so the effective user follows whoever is logged in at the time of each
   * call.
   */
  private User m_effectiveUser = null;

  public FlowContextImpl() {
  }

  public String getFlowId() {
    return m_flowId;
  }

  public void setFlowId(String flowId) {
    m_flowId = flowId;
  }

  public User getCurrentUser() {
    return User.getCurrentUser();
  }

  public User getEffectiveUser() {
    return (m_effectiveUser != null) ? m_effectiveUser : getCurrentUser();
  }

  public void setEffectiveUser(User user) {
    m_effectiveUser = user;
  }

  public void setEffectiveUser(Long userKey) throws ICCException {
    m_effectiveUser = User.getInstance(userKey);
  }

  public IRdLightWeightPartner getEffectivePartner() throws ICCException {
    User user = getEffectiveUser();
    // Returns null before the partner manager is consulted, whether there is no user or the user
    // has no partner key.
    if (user == null || user.getPartnerKey() == null) {
      return null;
    }
    IPartnerMgrAPI partnerMgr = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
    return partnerMgr.getLightWeightPartner(user.getPartnerKey());
  }

  public String toString() {
    return "Flow[" + m_flowId + ", effective user " + m_effectiveUser + "]";
  }
}
