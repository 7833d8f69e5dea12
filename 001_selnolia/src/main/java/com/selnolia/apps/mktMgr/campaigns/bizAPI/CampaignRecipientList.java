/*
 * Works out and stores a campaign's recipients. buildRecipientList splits the campaign's
 * mailing-list assignments into included and excluded list keys. It builds a skip set from the
 * unsubscribe rows plus the members of the excluded lists, then persists one recipient bean for
 * each included member whose lower-case address is not in that set. getMembers and
 * getUnsubscribedAddresses both key addresses in lower case, which is what makes the skip test
 * ignore case. getRecipientsForCampaign reads the stored recipients back a page at a time.
 */
package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.CampaignRecipientBean;
import com.selnolia.bean.simple.CampaignRecipientListBean;
import com.selnolia.bean.simple.CampaignUnsubscribeListBean;
import com.selnolia.bean.simple.IRdCampaignRecipientList;
import com.selnolia.bean.simple.IRdCampaignUnsubscribe;
import com.selnolia.bean.simple.IRdCampaignXMailingList;
import com.selnolia.bean.simple.IRdUploadedMailingListMember;
import com.selnolia.bean.simple.UploadedMailingListMemberListBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * The recipients of a campaign: the members of its included mailing lists, less those of its
 * excluded lists and the unsubscribed addresses, each address once (case is ignored).
 */
public class CampaignRecipientList {

  /**
   * Stores the recipients of the campaign.
   *
   * @param mailingLists the campaign's CampaignXMailingList rows
   * @return the number of recipients
   */
  public int buildRecipientList(Long campaignKey, String campaignName, ListIterator mailingLists) throws ICCException {
    // Only a flag equal to Boolean.FALSE marks an excluded list; a null or true flag counts as
    // included.
    List included = new ArrayList();
    List excluded = new ArrayList();
    while (mailingLists.hasNext()) {
      IRdCampaignXMailingList assignment = (IRdCampaignXMailingList) mailingLists.next();
      if (Boolean.FALSE.equals(assignment.getIncludeFlag())) {
        excluded.add(assignment.getMailingListKey());
      } else {
        included.add(assignment.getMailingListKey());
      }
    }
    Set skipped = getUnsubscribedAddresses();
    for (Iterator it = getMembers(excluded).keySet().iterator(); it.hasNext();) {
      skipped.add(it.next());
    }
    Map members = getMembers(included);
    // With no current session, the created-by and updated-by user stays null instead of failing.
    Long userKey = SelnoliaAppEnv.getCurrentSession() == null ? null
        : SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    int count = 0;
    for (Iterator it = members.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      // members already holds one entry per lower-case address, so each address is persisted at
      // most once.
      if (skipped.contains(entry.getKey())) {
        continue;
      }
      IRdUploadedMailingListMember member = (IRdUploadedMailingListMember) entry.getValue();
      CampaignRecipientBean recipient = (CampaignRecipientBean) OMWrapper.getObject(CampaignRecipientBean.class);
      recipient.setCampaignKey(campaignKey);
      recipient.setEmailAddress(member.getEmailAddress());
      recipient.setFirstName(member.getFirstName());
      recipient.setLastName(member.getLastName());
      recipient.setLocaleName(member.getLocaleName());
      recipient.setCreatedBy(userKey);
      recipient.setUpdatedBy(userKey);
      recipient.persist();
      count++;
    }
    // Counts persisted recipients only, after the skips.
    return count;
  }

  /**
   * The recipients of the campaign, blockSize to a page.
   */
  public IRdCampaignRecipientList getRecipientsForCampaign(Long campaignKey, int blockSize) throws ICCException {
    CampaignRecipientListBean list = (CampaignRecipientListBean) OMWrapper.getObject(CampaignRecipientListBean.class);
    IDsQuery query = QueryHelper.newWhereClause("CampaignKey", DsQueryOperators.EQUALS, campaignKey);
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    // Each page holds blockSize rows, and the sort on CampaignRecipientKey keeps the paging order
    // stable.
    dc.setNumPerPage(blockSize);
    list.addSort("CampaignRecipientKey", true);
    list.restore(dc, query);
    return list;
  }

  /**
   * The members of the lists by lower-case address, in list order.
   */
  protected Map getMembers(List mailingListKeys) throws ICCException {
    Map members = new LinkedHashMap();
    // With no keys there is no list to read, so the query is skipped and an empty map is returned.
    if (mailingListKeys.isEmpty()) {
      return members;
    }
    UploadedMailingListMemberListBean list =
        (UploadedMailingListMemberListBean) OMWrapper.getObject(UploadedMailingListMemberListBean.class);
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    dc.setNumPerPage(-1);
    // One query compares MailingListKey against the whole key list, reading the members of every
    // given list together.
    list.restore(dc, QueryHelper.newWhereClause("MailingListKey", DsQueryOperators.EQUALS, mailingListKeys));
    for (Iterator it = list.getIterator(); it.hasNext();) {
      IRdUploadedMailingListMember member = (IRdUploadedMailingListMember) it.next();
      String address = member.getEmailAddress();
      // Members without an address are dropped. When the same address appears twice in any case,
      // the first member read is kept, so its names and locale are what the recipient gets.
      if (address != null && !members.containsKey(address.toLowerCase())) {
        members.put(address.toLowerCase(), member);
      }
    }
    return members;
  }

  /**
   * The lower-case addresses that unsubscribed from the campaigns.
   */
  protected Set getUnsubscribedAddresses() throws ICCException {
    Set addresses = new HashSet();
    CampaignUnsubscribeListBean list = (CampaignUnsubscribeListBean) OMWrapper.getObject(CampaignUnsubscribeListBean.class);
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    dc.setNumPerPage(-1);
    // The restore has no where clause, so every unsubscribe row the bean returns is read.
    list.restore(dc, null);
    for (Iterator it = list.getIterator(); it.hasNext();) {
      IRdCampaignUnsubscribe unsubscribe = (IRdCampaignUnsubscribe) it.next();
      // A row counts only when it has both an address and an unsubscribe date.
      if (unsubscribe.getEmailAddress() != null && unsubscribe.getUnsubscribeDate() != null) {
        addresses.add(unsubscribe.getEmailAddress().toLowerCase());
      }
    }
    return addresses;
  }
}
