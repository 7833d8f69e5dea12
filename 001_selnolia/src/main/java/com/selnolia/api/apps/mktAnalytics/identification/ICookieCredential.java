package com.selnolia.api.apps.mktAnalytics.identification;

import com.selnolia.api.authentication.Credential;

/**
 * The credential of a user identified by the identity cookies before login.
 */
public interface ICookieCredential extends Credential {

  /**
   * The identified user as an object of the class (e.g. dcm.authentication.User); null when no
   * mapper gives one.
   */
  public Object getCookieIdentity(Class identifiedBy);
}
