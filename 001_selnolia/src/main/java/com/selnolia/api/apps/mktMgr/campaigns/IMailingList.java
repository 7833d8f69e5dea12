package com.selnolia.api.apps.mktMgr.campaigns;

import com.selnolia.bean.simple.IAccUploadedMailingListMemberList;

/**
 * A mailing list. The implementation is made through the object map with the list key.
 */
public interface IMailingList {

  public String getName();

  public IAccUploadedMailingListMemberList getMailingListMembers() throws CampaignException;
}
