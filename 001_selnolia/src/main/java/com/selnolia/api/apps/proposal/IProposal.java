package com.selnolia.api.apps.proposal;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.apps.proposal.bizAPI.Proposal;

/**
 * A proposal (list type 11): the products offered to a lead or customer with their markups and
 * discounts; a quote (proposal type QUOTE_TYPE) can be placed as an order.
 */
public interface IProposal extends IOrderInquiryList {

  /** Proposal type code of a proposal made for a lead (opportunity). */
  Long PROPOSAL_TYPE = new Long(10L);
  /** Proposal type code of a quote. */
  Long QUOTE_TYPE = new Long(20L);

  /** Moves the lines to another quote, with their markups and discounts. */
  void moveLinesToQuote(Proposal toQuote, Long[] lineKeys) throws InquiryListAPIException;
}
