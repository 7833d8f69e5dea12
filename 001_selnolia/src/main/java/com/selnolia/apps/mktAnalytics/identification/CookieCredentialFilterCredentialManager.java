package com.selnolia.apps.mktAnalytics.identification;

import com.selnolia.api.apps.mktAnalytics.identification.ICookieCredential;
import com.selnolia.api.apps.mktAnalytics.identification.ICookieCredentialer;
import com.selnolia.api.authentication.AuthenticationConstants;
import com.selnolia.api.authentication.CredentialerException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.dcm.authentication.LoginManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The authority CookieCredentialFilter asks cookie credentials with: it identifies a returning
 * user by the identity cookies (login name and verification string) through the
 * ICookieCredentialer of the object map.
 */
public class CookieCredentialFilterCredentialManager extends LoginManager {

  /**
   * @param owner unused (the filter the manager serves)
   */
  public CookieCredentialFilterCredentialManager(Object owner) {
  }

  /**
   * The cookie credential of the user.
   *
   * @throws CookieCredentialer.InvalidIdentityException when the verification string does not
   *         belong to the user
   */
  ICookieCredential identify(String namespace, String userName, String verificationString) {
    ICookieCredentialer credentialer;
    try {
      credentialer = (ICookieCredentialer) OMWrapper.getObject(ICookieCredentialer.class);
    } catch (ObjMgrException e) {
      throw new CredentialerException("Configuration failure: cannot obtain ICookieCredentialer", e);
    }
    Map criteria = new HashMap();
    criteria.put(AuthenticationConstants.PROP_NAMESPACE, namespace);
    criteria.put(AuthenticationConstants.PROP_USERNAME, userName);
    criteria.put("VerificationString", verificationString);
    CookieCredentialFilter.getLogger().debug("Identifying " + userName + " by cookie in " + namespace);
    return (ICookieCredential) credentialer.authenticate(this, getAuthorityCredential(), this, criteria);
  }
}
