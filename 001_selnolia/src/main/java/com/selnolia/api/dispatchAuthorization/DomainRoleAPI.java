package com.selnolia.api.dispatchAuthorization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives out the domain roles: one instance per domain role name, formal role and domain.
 */
public class DomainRoleAPI {

  private static final Map s_roles = new HashMap();

  private DomainRoleAPI() {
  }

  /** A formal role as it applies in one domain. */
  static class DomainRoleImpl implements DomainRole, Serializable {
    private final String m_name;
    private final FormalRole m_formalRole;
    private final Domain m_domain;

    DomainRoleImpl(String name, FormalRole formalRole, Domain domain) {
      m_name = name;
      m_formalRole = formalRole;
      m_domain = domain;
    }

    public String getDomainRoleName() {
      return m_name;
    }

    public FormalRole getFormalRole() {
      return m_formalRole;
    }

    public String getRoleName() {
      return m_formalRole.getRoleName();
    }

    public Domain getDomain() {
      return m_domain;
    }

    public String toString() {
      return m_name + "@" + (m_domain == null ? null : m_domain.getName());
    }
  }

  /**
   * The domain role of that name for the formal role in the domain; null without a domain.
   */
  public static synchronized DomainRole findDomainRole(String domainRoleName, FormalRole formalRole, Domain domain) {
    if (domain == null || formalRole == null) {
      return null;
    }
    String key = domainRoleName + "|" + formalRole.getRoleName() + "|" + domain.getName();
    DomainRole role = (DomainRole) s_roles.get(key);
    if (role == null) {
      role = new DomainRoleImpl(domainRoleName, formalRole, domain);
      s_roles.put(key, role);
    }
    return role;
  }
}
