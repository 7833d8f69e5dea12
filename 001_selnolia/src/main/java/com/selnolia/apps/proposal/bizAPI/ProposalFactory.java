package com.selnolia.apps.proposal.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.proposal.IProposal;
import com.selnolia.api.apps.proposal.ProposalAPIException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListFactory;
import com.selnolia.bean.simple.ProposalBean;
import com.selnolia.bean.simple.ProposalListBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates and finds proposals (list type 11): the proposals of a lead (opportunity) and quotes.
 */
public class ProposalFactory extends OrderInquiryListFactory {

  private static final Logger log = LogManager.getLogger(ProposalFactory.class);

  @Override
  protected Class getListClass() {
    return Proposal.class;
  }

  /** A new proposal of the lead, owned by the user; it is saved. */
  public IInquiryList createNewInquiryList(String name, Long partnerKey, Long userKey, Long leadKey)
      throws InquiryListAPIException {
    return newList(new Object[] {name, partnerKey, userKey, leadKey});
  }

  /**
   * A proposal of the lead from a proposal bean: a copy with new keys when copy is true, else
   * the bean itself; saved when persist is true.
   */
  public IInquiryList createNewInquiryList(ProposalBean source, Long userKey, Long leadKey,
      boolean persist, boolean copy) throws InquiryListAPIException {
    return newList(new Object[] {source, userKey, leadKey, Boolean.valueOf(persist), Boolean.valueOf(copy)});
  }

  /**
   * A new quote, not saved until its save is called: a proposal of type QUOTE_TYPE created now.
   */
  public IInquiryList createQuote(String name, Long currencyCode, Long customerTypeCode, Long createdBy,
      Long ownedBy) throws InquiryListAPIException {
    Proposal quote = (Proposal) createNewInquiryListTransient(name, currencyCode, customerTypeCode,
        createdBy, ownedBy);
    try {
      ProposalBean bean = (ProposalBean) quote.getDataBean();
      bean.setProposalTypeCode(IProposal.QUOTE_TYPE);
      bean.setQuoteCreateDate(new Timestamp(System.currentTimeMillis()));
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
    return quote;
  }

  /**
   * The key of the lead's active proposal: its most recently changed proposal that is not a
   * quote; null when the lead has none.
   */
  public Long getActiveProposalKeyForLead(Long leadKey) throws ProposalAPIException {
    ListIterator it = getProposalsOfLead(leadKey).listIterator();
    while (it.hasNext()) {
      ProposalBean p = (ProposalBean) it.next();
      if (!IProposal.QUOTE_TYPE.equals(p.getProposalTypeCode())) {
        return p.getShoppingCartKey();
      }
    }
    return null;
  }

  /** Hands every proposal of the lead to another user, who becomes its owner. */
  public void delegateProposalsOfLead(Long leadKey, Long toUserKey) throws ProposalAPIException {
    ListIterator it = getProposalsOfLead(leadKey).listIterator();
    Timestamp now = new Timestamp(System.currentTimeMillis());
    while (it.hasNext()) {
      ProposalBean p = (ProposalBean) it.next();
      try {
        p.setOwnedBy(toUserKey);
        p.setUpdateDate(now);
        p.persist(false);
        log.debug("Proposal " + p.getShoppingCartKey() + " of lead " + leadKey + " delegated to user " + toUserKey);
      } catch (ICCException e) {
        throw new ProposalAPIException(e);
      }
    }
  }

  /** The proposals of the lead, most recently changed first. */
  protected ArrayList getProposalsOfLead(Long leadKey) throws ProposalAPIException {
    ArrayList result = new ArrayList();
    if (leadKey == null) {
      return result;
    }
    IDsQuery query = QueryHelper.newWhereClause("LeadKey", DsQueryOperators.EQUALS, leadKey);
    try {
      ProposalListBean list = (ProposalListBean) OMWrapper.getObjectByName(
          "com.selnolia.bean.simple.ProposalListBean");
      list.addSort("UpdateDate", false);
      list.restore(new DataContext(), query);
      for (ListIterator it = list.getProposalIterator(); it.hasNext();) {
        result.add(it.next());
      }
      return result;
    } catch (ICCException e) {
      throw new ProposalAPIException(e);
    } finally {
      query.freeQuery(query);
    }
  }
}
