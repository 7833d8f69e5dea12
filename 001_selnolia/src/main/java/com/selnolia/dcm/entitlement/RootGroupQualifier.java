package com.selnolia.dcm.entitlement;

import com.selnolia.api.dcm.entitlement.AccessQualifier;
import com.selnolia.bean.simple.IDataUser;
import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.dcm.authentication.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The fixed ACL bit 0x10: the user qualifies when he belongs to the same root partner (the root
 * of the partner and group tree) as the owner of the target.
 */
public class RootGroupQualifier implements AccessQualifier {

  private static final Logger log = LogManager.getLogger(RootGroupQualifier.class);

  public boolean qualifies(User user, IAccC3PrimaryRW target) {
    if (user == null || target == null || target.getOwnedBy() == null) {
      return false;
    }
    IDataUser owner = OwnerCache.getCache().getCachedOwner(target.getOwnedBy());
    if (owner == null) {
      log.debug("No owner " + target.getOwnedBy() + " for root group check");
      return false;
    }
    Long userRoot = user.getRootPartnerKey();
    Long ownerRoot = owner.getRootPartnerKey();
    return userRoot != null && userRoot.equals(ownerRoot);
  }
}
