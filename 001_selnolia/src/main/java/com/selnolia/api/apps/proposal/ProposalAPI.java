package com.selnolia.api.apps.proposal;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.proposal.bizAPI.ProposalFactory;

/**
 * Entry point of the proposals.
 */
public class ProposalAPI {

  /**
   * A lead was delegated to another user: its proposals go to that user too.
   */
  public static void delegate(Long leadKey, Long toUserKey) throws ICCException {
    ((ProposalFactory) CommerceAPI.getFactory(11)).delegateProposalsOfLead(leadKey, toUserKey);
  }
}
