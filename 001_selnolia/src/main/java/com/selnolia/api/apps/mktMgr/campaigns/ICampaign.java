package com.selnolia.api.apps.mktMgr.campaigns;

import com.selnolia.bean.simple.IAccCampaign;

import java.util.ArrayList;

/**
 * An email campaign. The implementation is made through the object map with the campaign key (0
 * or less: a new campaign).
 */
public interface ICampaign {

  public IAccCampaign getDataBean();

  /**
   * Includes, excludes and removes mailing lists (Long keys) of the campaign; null lists are
   * empty.
   */
  public void updateMailingListAssignments(ArrayList includeMailingList, ArrayList excludeMailingList,
      ArrayList unassignMailingList) throws CampaignException;
}
