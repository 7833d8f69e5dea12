package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.dcm.authentication.User;

/**
 * An identity that knows the commerce user it maps to and the authentication bean behind it.
 */
public interface UserAwareIdentity extends SPIIdentity {

  /**
   * The AuthenticationUserContact bean of the identity.
   */
  public Object getAuthUserBean();

  /**
   * The user of the identity; null when none could be built.
   */
  public User getUser();
}
