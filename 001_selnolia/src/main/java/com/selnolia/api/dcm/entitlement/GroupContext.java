package com.selnolia.api.dcm.entitlement;

import java.util.Collection;

/**
 * Access to the groups for one user (AccessControlFactory.getGroupContext). Groups the user may
 * not read are not found, unless the context ignores ACL checks. An editable context keeps the
 * groups it hands out and stores them on commitChanges.
 */
public interface GroupContext {

  public boolean isEditableContext();

  public boolean isIgnoringACLChecks();

  public Group findGroupByGroupKey(Long groupKey);

  public Group findGroupByName(String groupName);

  public Group findGroupByPartnerKey(Long partnerKey);

  public Collection findGroupsByParentKey(Long parentKey);

  /**
   * A new root group; only an editable context creates groups.
   */
  public Group createNewRootGroup();

  public void commitChanges() throws Exception;

  public void abandonChanges();
}
