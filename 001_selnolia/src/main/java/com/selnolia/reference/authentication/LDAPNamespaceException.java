package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.AuthenticationRuntimeException;

/**
 * Thrown when the LDAP directory cannot be read for an identity.
 */
public class LDAPNamespaceException extends AuthenticationRuntimeException {

  public LDAPNamespaceException(String message) {
    super(message);
  }

  public LDAPNamespaceException(Exception e) {
    super(e);
  }
}
