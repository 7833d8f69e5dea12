package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.dcm.authentication.User;

/**
 * Creates the partners and users a new storefront needs (implemented by
 * com.selnolia.apps.profileMgr.partnerMgr.bizAPI.StorefrontMinimalData).
 */
public interface IStorefrontMinimalData {

  public void createMinimalData(IAccPartnerHelper partnerHelper, User creator) throws ProfileMgrException;
}
