package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * A partner in the cached partner hierarchy (IPartnerHierarchy): its parent and children.
 */
public interface IPartnerHierarchyNode extends Serializable {

  public Long getPartnerKey();

  /**
   * The parent node, null for a root partner.
   */
  public IPartnerHierarchyNode getParent();

  public Long getParentKey();

  /**
   * The root of the node's tree; the node itself for a root partner.
   */
  public IPartnerHierarchyNode getRoot();

  public Collection getChildren();

  /**
   * Makes the node a child of this one (taking it from its former parent).
   */
  public void addChild(IPartnerHierarchyNode child) throws ProfileMgrException;

  public void removeChild(IPartnerHierarchyNode child) throws ProfileMgrException;

  /**
   * The keys of the ancestors, parent first.
   */
  public Set getAncestorKeys();

  /**
   * The keys of all descendants, depth first.
   */
  public Set getDFSDescendantPartnerKeys();

  /**
   * All descendant nodes, depth first.
   */
  public Set getDFSDescendantPartners();

  /**
   * Whether the partner is this one or one of its ancestors.
   */
  public boolean isChildOf(Long partnerKey);
}
