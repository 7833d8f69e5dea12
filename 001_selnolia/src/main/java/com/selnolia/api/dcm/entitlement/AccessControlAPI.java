package com.selnolia.api.dcm.entitlement;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ACLBean;
import com.selnolia.bean.simple.IDataC3PrimaryRW;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.entitlement.AccessControlListImpl;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static shorthands over AccessControlFactory for the applications: access checks on a bean and
 * attaching a named access control list. Permissions are the bits 1 (read), 2 (write),
 * 4 (insert) and 8 (delete).
 */
public class AccessControlAPI implements EntitlementErrors {

  private static final Logger log = LogManager.getLogger(AccessControlAPI.class);

  private AccessControlAPI() {
  }

  /**
   * Throws an ACLException unless the user holds all the permission bits on the bean (a data bean,
   * possibly given through one of its IAcc/IRd interfaces; anything else is denied).
   */
  public static void checkAccess(User user, Object bean, int permission) throws ICCException {
    int granted = (user == null || !(bean instanceof IData)) ? 0 : AccessControlFactory.get().getPermissions(user, (IData) bean);
    if ((granted & permission) != permission) {
      String login = (user == null) ? null : user.getUserLogin();
      String[] args = { login, (bean == null ? "null" : bean.getClass().getName()), String.valueOf(permission) };
      throw new ACLException(MessageFormat.format(
          SelnoliaI18N.getBundle(ENTITLEMENT_BUNDLE).getString("ICC_E_ACCESS_DENIED"), (Object[]) args));
    }
  }

  /**
   * Whether the user may write the bean (a data bean, e.g. given through one of its IAcc/IRd
   * interfaces); false when the check fails or the object is no data bean.
   */
  public static boolean isWriteable(User user, Object bean) {
    if (!(bean instanceof IData)) {
      return false;
    }
    try {
      checkAccess(user, bean, 2);
      return true;
    } catch (ICCException e) {
      log.debug("No write access: " + e.getMessage());
      return false;
    }
  }

  /**
   * The stored ACL bean of that name.
   */
  public static ACLBean getACLBean(String aclName) throws ICCException {
    ACLBean acl = (ACLBean) OMWrapper.getObjectByName(ACLBean.class.getName());
    acl.setACLName(aclName);
    DataContext context = new DataContext();
    context.disableAccessCheck();
    acl.restore(context, null);
    return acl;
  }

  /**
   * Attaches the list to the bean on behalf of the user (who must own the bean, unless it has no
   * owner yet); persist stores the bean at once.
   */
  public static void attachACL(AccessControlList acl, IDataC3PrimaryRW bean, Long userKey, boolean persist)
      throws ICCException {
    AccessControlFactory.getACLBuilder().attachACL(userKey.intValue(), bean, acl, persist);
  }

  public static void attachACL(ACLBean acl, IDataC3PrimaryRW bean, Long userKey, boolean persist)
      throws ICCException {
    attachACL(AccessControlListImpl.getACL(acl, true), bean, userKey, persist);
  }
}
