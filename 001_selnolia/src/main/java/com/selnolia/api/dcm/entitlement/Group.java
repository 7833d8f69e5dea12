package com.selnolia.api.dcm.entitlement;

import java.util.Collection;

/**
 * An entitlement group. Groups form a tree that follows the partner hierarchy: each partner has
 * one group, and the group of a root partner is a root group. Changes are stored by the
 * GroupContext the group came from (commitChanges).
 */
public interface Group {

  public Long getGroupKey();

  public String getName();

  public void setName(String name);

  public String getDescription();

  public void setDescription(String description);

  public Long getPartnerKey();

  public void setPartnerKey(Long partnerKey);

  public Long getParentKey();

  /**
   * Moves the group under the group with the given key.
   */
  public void setParentKey(Long parentKey);

  /**
   * The parent group, null for a root group (or a parent the context may not read).
   */
  public Group getParent();

  /**
   * The groups whose parent this group is.
   */
  public Collection getChildGroups();

  /**
   * The root of this group's tree; a root group is its own root.
   */
  public Group getRootGroup();

  public Long getRootGroupKey();

  /**
   * A new group under this one, stored with the context's next commitChanges.
   */
  public Group createChildGroup();

  public void setOwnedBy(Long userKey);

  public void setCreatedBy(Long userKey);

  public void setUpdatedBy(Long userKey);
}
