package com.selnolia.api.dcm.entitlement;

import java.util.List;

/**
 * An access control list that can be changed and saved. Permissions are the bits 1 (read),
 * 2 (write), 4 (insert) and 8 (delete); isGrant chooses the grant or the deny list.
 */
public interface EditableAccessControlList extends AccessControlList {

  public void setName(String name);

  public List getUserVector(int permission, boolean isGrant);

  public List getGroupVector(int permission, boolean isGrant);

  public int getFixed(int permission, boolean isGrant);

  public List getRolesVector(int permission, boolean isGrant);

  public void addUser(int permission, boolean isGrant, Long userKey);

  public void remUser(int permission, boolean isGrant, Long userKey);

  public void addGroup(int permission, boolean isGrant, Long groupKey);

  public void remGroup(int permission, boolean isGrant, Long groupKey);

  public void addFixed(int permission, boolean isGrant, int fixed);

  public void remFixed(int permission, boolean isGrant, int fixed);

  public void addRoles(int permission, boolean isGrant, String role);

  public void copyACL(AccessControlList otherACL);

  public void save(int userID) throws ACLException;
}
