package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.AuthenticationRuntimeException;

/**
 * Thrown when a user cannot be found unambiguously in a local (database) namespace.
 */
public class MultiTenantNamespaceException extends AuthenticationRuntimeException {

  public MultiTenantNamespaceException(String message) {
    super(message);
  }

  public MultiTenantNamespaceException(Exception e) {
    super(e);
  }
}
