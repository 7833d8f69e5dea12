/*
 * Common supertype of FormalRole and DomainRole, exposing only the role name.
 */
package com.selnolia.api.dispatchAuthorization;

public interface Role {

  public String getRoleName();
}
