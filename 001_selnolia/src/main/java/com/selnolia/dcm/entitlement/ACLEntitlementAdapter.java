package com.selnolia.dcm.entitlement;

import com.selnolia.api.accessPolicy.AccessPolicyFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dcm.entitlement.AccessControl;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.dataservices.EntitlementAdapter;
import com.selnolia.dcm.authentication.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The data services' entitlement adapter of the web program (object map: EntitlementAdapter): the
 * secured data objects (those with OwnedBy and AccessKey, the C3PrimaryRW beans) are checked for
 * the user of the current thread's credentials through the AccessControl of the object map (access
 * policies, else the object's ACL). A program run without a login (no request, no credentials) is
 * the user whose key its system property defaultUser gives, as the commerce code takes it
 * (CommerceUtils.getCurrentUserKey). With no user, nothing secured is permitted.
 */
public class ACLEntitlementAdapter implements EntitlementAdapter {

  private static final Logger log = LogManager.getLogger(ACLEntitlementAdapter.class);

  private static final String RESTORE_ACTION = "Restore";

  private static User s_defaultUser;

  public boolean isEntitlementManaged(Class object) {
    return IAccC3PrimaryRW.class.isAssignableFrom(object);
  }

  public boolean isReadable(IData obj) {
    return (getPermissions(obj) & 1) != 0;
  }

  public boolean isWritable(IData obj) {
    return (getPermissions(obj) & 2) != 0;
  }

  public boolean isInsertable(IData obj) {
    return (getPermissions(obj) & 4) != 0;
  }

  public boolean isDeletable(IData obj) {
    return (getPermissions(obj) & 8) != 0;
  }

  public boolean canDoPredictiveAccessControl(Class classNm) {
    return AccessPolicyFactory.getPolicyManager().supportsPredictiveAccessControl(RESTORE_ACTION, classNm);
  }

  public IDsQuery computePredictiveAccessControlQuery(IDsQuery ctlQuery, Class classNm) {
    return AccessPolicyFactory.getPolicyManager().computeWhereClause(ctlQuery, RESTORE_ACTION, classNm);
  }

  public String getUserLogin() {
    User user = getUser();
    return (user == null) ? null : user.getUserLogin();
  }

  public Long getLoggedInUserKey() {
    User user = getUser();
    return (user == null) ? null : user.getUserKey();
  }

  /**
   * The permission bits (1 read, 2 write, 4 insert, 8 delete) of the current user on the object;
   * 0 with no user or when the evaluation fails.
   */
  private int getPermissions(IData obj) {
    User user = getUser();
    if (user == null) {
      log.debug("No session user: no access to " + obj.getClass().getName());
      return 0;
    }
    try {
      AccessControl accessControl = (AccessControl) OMWrapper.getObject(AccessControl.class);
      return accessControl.getPermissions(user, obj);
    } catch (ObjMgrException e) {
      log.error("No AccessControl in the object map", e);
    } catch (Exception e) {
      log.error("Access of " + user.getUserLogin() + " to " + obj.getClass().getName() + " not evaluated", e);
    }
    return 0;
  }

  /**
   * The user of the thread's credentials, else the user of system property defaultUser (read once,
   * as the login reads a user: without an access check), else null.
   */
  private static User getUser() {
    User user = User.getCurrentUser();
    String key = System.getProperty("defaultUser");
    if (user != null || key == null) {
      return user;
    }
    synchronized (ACLEntitlementAdapter.class) {
      if (s_defaultUser == null) {
        try {
          UserBean bean = (UserBean) OMWrapper.getObject(UserBean.class);
          bean.setUserKey(Long.valueOf(key));
          DataContext dc = new DataContext();
          dc.disableAccessCheck();
          bean.restore(dc, null);
          s_defaultUser = new User(bean);
        } catch (Exception e) {
          log.error("No user of key " + key + " (system property defaultUser)", e);
        }
      }
      return s_defaultUser;
    }
  }
}
