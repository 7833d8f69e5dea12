package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.dataservices.ITransaction;

/**
 * Keeps the inherited status of partners in step with their ancestors: a partner on hold or
 * closed passes its status down to its descendants (InheritedPartnerStatusCode).
 */
public interface IPartnerStatusUpdate {

  /**
   * The transaction the changed partners join.
   */
  public void setTransaction(ITransaction transaction);

  /**
   * Passes the partner's status down to its descendants.
   */
  public void pushdownPartnerStatus(IAccPartnerHelper partnerHelper) throws ProfileMgrException;

  /**
   * Sets the inherited status of a new partner from its ancestors.
   */
  public void updateInheritedStatusOfNewPartner(IAccPartnerHelper partnerHelper) throws ProfileMgrException;

  /**
   * Computes the inherited statuses of the partner and its descendants again (after a move).
   */
  public void refreshInheritedPartnerStatuses(IAccPartnerHelper partnerHelper) throws ProfileMgrException;
}
