package com.selnolia.api.dispatchAuthorization;

/**
 * A formal role as it applies in one domain.
 */
public interface DomainRole extends Role {

  public String getDomainRoleName();

  public FormalRole getFormalRole();
}
