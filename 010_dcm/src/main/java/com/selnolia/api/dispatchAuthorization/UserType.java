package com.selnolia.api.dispatchAuthorization;

import java.util.Collection;
import java.util.Set;

public interface UserType {

  public String getName();

  /**
   * Roles a user of this type always holds in the given domain.
   */
  public Set findMandatoryRoles(Domain domain);

  public Collection getFunctions();

  public Collection findRolesForFunction(UserFunction function);
}
