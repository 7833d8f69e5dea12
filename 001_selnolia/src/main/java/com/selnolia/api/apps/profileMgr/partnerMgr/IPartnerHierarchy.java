/*
 * Declares the cached partner hierarchy. Callers rebuild it in full or for one user, fetch a
 * partner's node, and keep it current by registering new nodes, moves and invalidations by partner
 * key. Every method except invalidateHierarchyNode may throw ProfileMgrException.
 */
package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.dcm.authentication.User;

/**
 * The cached partner hierarchy (implemented by
 * com.selnolia.apps.profileMgr.partnerMgr.bizAPI.PartnerHierarchyImpl).
 */
public interface IPartnerHierarchy {

  public void rebuildFullHierarchyCache() throws ProfileMgrException;

  public void rebuildHierarchyCacheForUser(User user) throws ProfileMgrException;

  public IPartnerHierarchyNode getPartnerHierarchyNode(Long partnerKey) throws ProfileMgrException;

  public void registerNewNode(Long partnerKey, Long parentKey) throws ProfileMgrException;

  public void registerNodeMove(Long partnerKey, Long newParentKey) throws ProfileMgrException;

  public IPartnerHierarchyNode invalidateHierarchyNode(Long partnerKey);
}
