/*
 * Wraps one MailingListBean for a storefront's mailing list. A list is either built in memory by
 * the four-argument constructor and written by saveNewList, or read through the key constructor;
 * both get the bean from the object manager. getMailingListMembers queries the uploaded members of
 * the list's key, sorted on EmailAddress, and turns an ICCException into a CampaignException.
 */
package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.apps.mktMgr.campaigns.CampaignException;
import com.selnolia.api.apps.mktMgr.campaigns.IMailingList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccUploadedMailingListMemberList;
import com.selnolia.bean.simple.MailingListBean;
import com.selnolia.bean.simple.UploadedMailingListMemberListBean;
import com.selnolia.dcm.hosting.StorefrontContext;

/**
 * A mailing list of a storefront: name, description, type and its (uploaded) members.
 */
public class MailingList implements IMailingList {

  protected MailingListBean m_listBean;

  /**
   * A new list, stored by saveNewList.
   */
  public MailingList(String name, String description, Long listType, Long userKey) throws ICCException {
    m_listBean = (MailingListBean) OMWrapper.getObject(MailingListBean.class);
    m_listBean.setName(name);
    m_listBean.setDescription(description);
    m_listBean.setMailingListTypeCode(listType);
    // The storefront comes from the current storefront context, so the list belongs to whichever
    // storefront is current when it is built.
    m_listBean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
    m_listBean.setOwnedBy(userKey);
    m_listBean.setCreatedBy(userKey);
    m_listBean.setUpdatedBy(userKey);
    // A new list starts active, with the given user as its owner, creator and updater.
    m_listBean.setActiveFlag("Y");
  }

  /**
   * The stored list of the key.
   */
  public MailingList(Long mailingListKey) throws ICCException {
    m_listBean = (MailingListBean) OMWrapper.getObject(MailingListBean.class);
    m_listBean.setMailingListKey(mailingListKey);
    m_listBean.restore(null, null);
  }

  public void saveNewList() throws ICCException {
    m_listBean.persist();
  }

  public Long getMailingListKey() {
    return m_listBean.getMailingListKey();
  }

  public String getName() {
    return m_listBean.getName();
  }

  public IAccUploadedMailingListMemberList getMailingListMembers() throws CampaignException {
    try {
      UploadedMailingListMemberListBean members =
          (UploadedMailingListMemberListBean) OMWrapper.getObject(UploadedMailingListMemberListBean.class);
      IDsQuery query = QueryHelper.newWhereClause("MailingListKey", DsQueryOperators.EQUALS, m_listBean.getMailingListKey());
      DataContext dc = new DataContext();
      dc.setMaxResults(-1);
      dc.setNumPerPage(-1);
      members.addSort("EmailAddress", true);
      members.restore(dc, query);
      return members;
    } catch (ICCException e) {
      // The message and cause are kept in the CampaignException, so callers only have to handle
      // that one type.
      throw new CampaignException(e.getMessage(), e);
    }
  }
}
