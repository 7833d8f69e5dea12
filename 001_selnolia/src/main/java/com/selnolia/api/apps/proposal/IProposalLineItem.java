package com.selnolia.api.apps.proposal;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;

/**
 * A line of a proposal.
 */
public interface IProposalLineItem extends IOrderInquiryListLineItem {
}
