package com.selnolia.api.apps.proposal;

import com.selnolia.api.apps.commerce.InquiryListAPIException;

/**
 * Thrown when a proposal (quote) operation fails.
 */
public class ProposalAPIException extends InquiryListAPIException {

  public ProposalAPIException(Exception exception) {
    super(exception);
  }
}
