package com.selnolia.reference.apps.proposal.bean;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.apps.proposal.IProposal;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ProposalBean;
import com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What a page shows of a proposal or quote: the order inquiry list view with each line's markup
 * and discount, and optionally each auxiliary price of a line as a minor line of its own.
 */
public class ProposalPresentationBean extends OrderInquiryListPresentationBean {

  private static final Logger log = LogManager.getLogger(ProposalPresentationBean.class);

  protected IProposal proposal;
  protected boolean showAuxPriceAsMinorLine = false;

  public ProposalPresentationBean(IProposal proposal, Boolean bFillPromotions) throws InquiryListAPIException {
    super(proposal, bFillPromotions);
    this.proposal = proposal;
  }

  public ProposalPresentationBean(IProposal proposal) throws InquiryListAPIException {
    this(proposal, Boolean.FALSE);
  }

  @Override
  public LineItemPresentationBean createLineItemPresentationBean(IInquiryListLineItem li) {
    try {
      return (ProposalLineItemPresentationBean) OMWrapper.getObject(ProposalLineItemPresentationBean.class,
          this, (IOrderInquiryListLineItem) li);
    } catch (ICCException e) {
      log.error("Cannot create the presentation of a proposal line", e);
      return null;
    }
  }

  public IProposal getProposal() {
    return proposal;
  }

  protected ProposalBean getProposalBean() {
    return (ProposalBean) proposal.getDataBean();
  }

  /** True when each auxiliary price of a line is shown as a minor line of its own. */
  public boolean getShowAuxPriceAsMinorLine() {
    return showAuxPriceAsMinorLine;
  }

  public void setShowAuxPriceAsMinorLine(boolean showAuxPriceAsMinorLine) {
    this.showAuxPriceAsMinorLine = showAuxPriceAsMinorLine;
  }

  /** True for a quote, false for a proposal of a lead. */
  public boolean getIsQuote() {
    return IProposal.QUOTE_TYPE.equals(getProposalBean().getProposalTypeCode());
  }

  public Long getProposalStatusCode() {
    return getProposalBean().getProposalStatusCode();
  }

  public Timestamp getExpiryDate() {
    return getProposalBean().getExpiryDate();
  }

  public Long getLeadKey() {
    return getProposalBean().getLeadKey();
  }
}
