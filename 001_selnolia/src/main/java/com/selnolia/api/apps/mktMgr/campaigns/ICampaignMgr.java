/*
 * Declares the campaign services: listing campaigns for a data context with a search query and
 * sort definitions, deleting a campaign, turning a recipient's request into a campaign action, and
 * recording a recipient's unsubscribe, click or view.
 */
package com.selnolia.api.apps.mktMgr.campaigns;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.bean.simple.IAccCampaignList;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.util.Vector;

/**
 * The email campaigns: lists, deletion, and the recipients' actions.
 */
public interface ICampaignMgr {

  public IAccCampaignList getCampaignList(DataContext dataContext, IDsQuery searchQuery, Vector sortDefinitions)
      throws CampaignException;

  public void deleteCampaign(IAccCampaignList campaignList, Long campaignKey) throws CampaignException;

  /**
   * The action's code tells redirect, unsubscribe or view, and a recipient key of -1 marks a test
   * message.
   */
  public ICampaignAction getCampaignActionFromRequest(SelnoliaRequest request) throws CampaignException;

  public void unsubscribeRecipient(Long campaignKey, Long recipientKey, Long linkKey) throws CampaignException;

  public void recordClickEvent(Long campaignKey, Long recipientKey, Long linkKey) throws CampaignException;

  public void recordViewEvent(Long campaignKey, Long recipientKey) throws CampaignException;
}
