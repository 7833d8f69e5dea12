package com.selnolia.api.dispatchAuthorization;

import java.util.Set;

/**
 * Defines a family of domains and the formal roles that apply in them.
 */
public interface DomainDefinition {

  public Domain findDomain(String domainName);

  /**
   * The formal roles of this definition.
   */
  public Set getRoleSet();
}
