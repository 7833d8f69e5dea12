package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccPartner;

/**
 * Creates and checks the facades of storefront partners.
 */
public interface IStorefrontFacadeAPI {

  /**
   * A new facade for the partner, created and updated by the user (not yet added to the
   * partner).
   */
  public IStorefrontFacadeHelper getNewStorefrontFacadeHelper(IAccPartner partner, Long userKey) throws ICCException;

  /**
   * Refuses a URL name that is empty, holds other characters than letters, digits, '-' and '_',
   * or is used by a facade of another partner.
   */
  public void validityCheckUrl(IStorefrontFacadeHelper facadeHelper) throws ProfileMgrException;
}
