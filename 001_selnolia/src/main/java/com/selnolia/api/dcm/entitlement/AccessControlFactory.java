package com.selnolia.api.dcm.entitlement;

import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.entitlement.AccessControlListImpl;

/**
 * Gives out the entitlement services named in the object map: AccessControl and ACLBuilder
 * (com.selnolia.dcm.entitlement.StandardAccessControl) and GroupContext
 * (com.selnolia.dcm.entitlement.GroupContextImpl), and the stored access control lists.
 */
public class AccessControlFactory {

  private static AccessControl s_accessControl = null;
  private static ACLBuilder s_aclBuilder = null;

  private AccessControlFactory() {
  }

  public static synchronized AccessControl getAccessControl() {
    if (s_accessControl == null) {
      try {
        s_accessControl = (AccessControl) OMWrapper.getObject(AccessControl.class);
      } catch (ObjMgrException e) {
        throw new SelnoliaRuntimeException("Configuration Failure: AccessControl missing from ObjectMap", e);
      }
    }
    return s_accessControl;
  }

  /**
   * The same as getAccessControl().
   */
  public static AccessControl get() {
    return getAccessControl();
  }

  public static synchronized ACLBuilder getACLBuilder() {
    if (s_aclBuilder == null) {
      try {
        s_aclBuilder = (ACLBuilder) OMWrapper.getObject(ACLBuilder.class);
      } catch (ObjMgrException e) {
        throw new SelnoliaRuntimeException("Configuration Failure: ACLBuilder missing from ObjectMap", e);
      }
    }
    return s_aclBuilder;
  }

  /**
   * A read-only group context for the user that checks read access.
   */
  public static GroupContext getGroupContext(User user) {
    return getGroupContext(user, false, false);
  }

  /**
   * @param editable true for a context whose groups can be changed and committed
   */
  public static GroupContext getGroupContext(User user, boolean editable) {
    return getGroupContext(user, editable, false);
  }

  /**
   * @param ignoreACLChecks true to find groups the user may not read
   */
  public static GroupContext getGroupContext(User user, boolean editable, boolean ignoreACLChecks) {
    try {
      return (GroupContext) OMWrapper.getObject(GroupContext.class, user, Boolean.valueOf(editable),
          Boolean.valueOf(ignoreACLChecks));
    } catch (ObjMgrException e) {
      throw new SelnoliaRuntimeException("Configuration Failure: GroupContext missing from ObjectMap", e);
    }
  }

  /**
   * The stored access control list of that name, null if there is none.
   */
  public static AccessControlList getAccessControlListByName(String name) throws ACLException {
    try {
      AccessControlListImpl acl = AccessControlListImpl.getACLByName(name, true);
      return acl.getKey() == null ? null : acl;
    } catch (ACLException e) {
      if (e.getChainedException() instanceof NoDataFoundException) {
        return null;
      }
      throw e;
    }
  }
}
