package com.selnolia.reference.apps.leadMgmt.bean;

import com.selnolia.apps.leadMgmt.bizAPI.Lead;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.reference.apps.leadMgmt.LeadConstants;

/**
 * A lead or opportunity on the lead pages.
 */
public class LeadPresentationBean {

  protected LeadBean leadBean;

  public LeadPresentationBean(LeadBean leadBean) {
    this.leadBean = leadBean;
  }

  public LeadBean getLeadBean() {
    return leadBean;
  }

  /**
   * Whether the lead may be worked on: a lead until it is closed; an opportunity until it is
   * closed, declined or retracted (a new one is answered: accepted or declined).
   */
  public boolean isEditable() {
    if (Lead.LEAD_TYPE_OPPORTUNITY.equals(leadBean.getLeadType())) {
      Long status = leadBean.getOpportunityStatusCode();
      return status != null
          && !status.equals(LeadConstants.CLOSED_LEAD_DETAIL_STATUS)
          && !status.equals(LeadConstants.CLOSED_LEAD_DETAIL_WIN_STATUS)
          && !status.equals(LeadConstants.CLOSED_LEAD_DETAIL_LOSS_STATUS)
          && !status.equals(LeadConstants.RETRACTED_OPPORTUNITY_STATUS)
          && !status.equals(LeadConstants.DECLINED_LEAD_DETAIL_STATUS);
    }
    return !LeadConstants.LEAD_HEADER_STATUS_CLOSE_CODE.equals(leadBean.getLeadStatusCode());
  }
}
