package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.AuthenticationFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuthenticationUserContactBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers of the reference authentication.
 */
public class AuthenticationUtils {

  private static final Logger log = LogManager.getLogger(AuthenticationUtils.class);

  private AuthenticationUtils() {
  }

  /**
   * Whether the user's password is the special no-login password
   * (AuthenticationAPI.getNoLoginPassword()) that users created without a login of their own (the
   * anonymous users of a storefront) carry: as the new clear-text password of the bean, or as its
   * stored (encrypted) authenticator.
   */
  public static boolean isSpecialPassword(AuthenticationUserContactBean aucb) {
    if (aucb == null) {
      return false;
    }
    String noLoginPassword = AuthenticationFactory.getAuthenticationFactory().getImpl().getNoLoginPassword();
    if (noLoginPassword == null) {
      return false;
    }
    if (noLoginPassword.equals(aucb.getPlainTextUserAuthenticatorTransient())) {
      return true;
    }
    String stored = aucb.getUserAuthenticator();
    if (stored == null) {
      return false;
    }
    try {
      // the stored form of the no-login password, made the way the bean stores passwords
      AuthenticationUserContactBean temp =
          (AuthenticationUserContactBean) OMWrapper.getObject(AuthenticationUserContactBean.class);
      temp.setUserAuthenticator(noLoginPassword);
      return stored.equals(temp.getUserAuthenticator());
    } catch (Exception e) {
      log.error("Cannot encrypt the no-login password", e);
      return false;
    }
  }
}
