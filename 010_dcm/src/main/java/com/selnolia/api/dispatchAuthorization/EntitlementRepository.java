package com.selnolia.api.dispatchAuthorization;

import java.util.Iterator;
import java.util.Set;

/**
 * Holds the entitlement definitions: domains, roles, user types, functions and partner types.
 */
public interface EntitlementRepository {

  /**
   * The domain a request path belongs to.
   */
  public Domain findDomainFromPath(String path);

  public DomainDefinition findDomainDefinition(String name);

  /**
   * The domain roles that the named roles resolve to in the given domain.
   */
  public Set findDomainRoles(Iterator roleNames, Domain domain);

  /**
   * Parses a stored role string into its Role objects.
   */
  public Set deriveRoleSetFromRoleString(String roles);

  public UserType findUserType(String name);

  public UserFunction findUserFunction(String name);

  public PartnerType findPartnerType(String name);
}
