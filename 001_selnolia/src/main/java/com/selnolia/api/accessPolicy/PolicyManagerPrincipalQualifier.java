package com.selnolia.api.accessPolicy;

import java.util.Collection;

/**
 * Decides whether the actor of an entitlement context is a principal (for example holds a formal
 * role) named by a policy.
 */
public interface PolicyManagerPrincipalQualifier {

  public boolean qualify(EntitlementContext context, Principal principal);

  /**
   * The names of the principals the actor is.
   */
  public Collection getCurrentPrincipals(EntitlementContext context);

  public PrincipalType getPrincipalType();

  public void setPrincipalType(PrincipalType principalType) throws PolicyManagerConfigurationException;
}
