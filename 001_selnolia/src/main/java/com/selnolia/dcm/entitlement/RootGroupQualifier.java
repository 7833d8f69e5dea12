package com.selnolia.dcm.entitlement;

import com.selnolia.api.dcm.entitlement.AccessQualifier;
import com.selnolia.bean.simple.IDataUser;
import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.dcm.authentication.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The fixed ACL bit 0x10: the user qualifies when he belongs to the same root partner (the root
 * of the partner and group tree) as the owner of the target, or, for a partner row, as that
 * partner. A root partner's own key stands for its missing root key (as OwnersRootPartnerKeyService
 * reads it).
 */
public class RootGroupQualifier implements AccessQualifier {

  private static final Logger log = LogManager.getLogger(RootGroupQualifier.class);

  public boolean qualifies(User user, IAccC3PrimaryRW target) {
    if (user == null || target == null || target.getOwnedBy() == null) {
      return false;
    }
    Long userRoot = root(user.getRootPartnerKey(), user.getPartnerKey());
    if (userRoot == null) {
      return false;
    }
    if (target instanceof IRdPartner) {
      IRdPartner partner = (IRdPartner) target;
      if (userRoot.equals(root(partner.getRootPartnerKey(), partner.getPartnerKey()))) {
        return true;
      }
    }
    IDataUser owner = OwnerCache.getCache().getCachedOwner(target.getOwnedBy());
    if (owner == null) {
      log.debug("No owner " + target.getOwnedBy() + " for root group check");
      return false;
    }
    return userRoot.equals(root(owner.getRootPartnerKey(), owner.getPartnerKey()));
  }

  private static Long root(Long rootPartnerKey, Long partnerKey) {
    return rootPartnerKey != null ? rootPartnerKey : partnerKey;
  }
}
