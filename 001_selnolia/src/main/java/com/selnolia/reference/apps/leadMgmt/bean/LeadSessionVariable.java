package com.selnolia.reference.apps.leadMgmt.bean;

import com.selnolia.bean.simple.LeadBean;

import java.io.Serializable;

/**
 * The lead the user works on, kept in the session (LeadUtilities): its key and name, and the
 * proposal opened for it.
 */
public class LeadSessionVariable implements Serializable {

  private static final long serialVersionUID = 1L;

  private Long leadKey = null;

  private String leadName = null;

  private Long proposalKey = null;

  /** No lead yet. */
  public LeadSessionVariable() {
  }

  public LeadSessionVariable(LeadBean leadBean) {
    setLead(leadBean);
  }

  /**
   * Makes the lead the current one; a different lead forgets the proposal.
   */
  public void setLead(LeadBean leadBean) {
    Long key = leadBean == null ? null : leadBean.getLeadKey();
    if (key == null || !key.equals(leadKey)) {
      proposalKey = null;
    }
    leadKey = key;
    leadName = leadBean == null ? null : leadBean.getName();
  }

  public Long getLeadKey() {
    return leadKey;
  }

  public String getLeadName() {
    return leadName;
  }

  public Long getProposalKey() {
    return proposalKey;
  }

  public void setProposalKey(Long proposalKey) {
    this.proposalKey = proposalKey;
  }
}
