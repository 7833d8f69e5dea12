package com.selnolia.api.apps.mktMgr.campaigns;

import com.selnolia.bean.simple.IAccCampaignRecipient;

/**
 * The content of a campaign in one locale. The implementation is made through the object map
 * with the campaign bean and the locale.
 */
public interface ICampaignContent {

  public String getFromAddress();

  public String getSubject();

  /**
   * The message for the recipient (null: a test message), its tokens and links filled in.
   */
  public String getMessage(IAccCampaignRecipient recipient) throws CampaignException;
}
