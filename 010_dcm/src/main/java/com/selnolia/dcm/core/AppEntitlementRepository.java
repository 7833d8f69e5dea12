package com.selnolia.dcm.core;

import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.DomainDefinition;
import com.selnolia.api.dispatchAuthorization.DomainRole;
import com.selnolia.api.dispatchAuthorization.EntitlementRepository;
import com.selnolia.api.dispatchAuthorization.FormalRole;
import com.selnolia.api.dispatchAuthorization.PartnerType;
import com.selnolia.api.dispatchAuthorization.UserFunction;
import com.selnolia.api.dispatchAuthorization.UserType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The framework's entitlement repository: one domain per application of the web program (the
 * first segment of the request path, "/ctx/enterpriseMgr/matrix" -> "enterpriseMgr"), every role
 * formal and valid in every domain, no user types, functions or partner types. A repository with
 * richer definitions takes its place through the object map.
 */
public class AppEntitlementRepository implements EntitlementRepository, DomainDefinition, Serializable {

  public static final String DEFINITION_NAME = "Application";

  /** A domain named after an application; equal domains have equal names. */
  static class AppDomain implements Domain, Serializable {
    private final String m_name;
    private final AppEntitlementRepository m_definition;

    AppDomain(String name, AppEntitlementRepository definition) {
      m_name = name;
      m_definition = definition;
    }

    public String getName() {
      return m_name;
    }

    public DomainDefinition getDomainDefinition() {
      return m_definition;
    }

    public boolean equals(Object o) {
      return o instanceof AppDomain && ((AppDomain) o).m_name.equals(m_name);
    }

    public int hashCode() {
      return m_name.hashCode();
    }

    public String toString() {
      return "Domain[" + m_name + "]";
    }
  }

  /** A role by name, formal, and the same in every domain. */
  static class NamedRole implements FormalRole, DomainRole, Serializable {
    private final String m_name;

    NamedRole(String name) {
      m_name = name;
    }

    public String getRoleName() {
      return m_name;
    }

    public String getDomainRoleName() {
      return m_name;
    }

    public FormalRole getFormalRole() {
      return this;
    }

    public boolean equals(Object o) {
      return o instanceof NamedRole && ((NamedRole) o).m_name.equals(m_name);
    }

    public int hashCode() {
      return m_name.hashCode();
    }

    public String toString() {
      return m_name;
    }
  }

  /**
   * The application of a context-relative or full request path; the context path is the first
   * segment when the path has more than one before the facade.
   */
  public Domain findDomainFromPath(String path) {
    String rest = path;
    SelnoliaRequest request = SelnoliaRequest.getCurrentRequest();
    if (request != null && request.getContextPath().length() > 0 && rest.startsWith(request.getContextPath())) {
      rest = rest.substring(request.getContextPath().length());
    }
    StringTokenizer st = new StringTokenizer(rest, "/");
    return st.hasMoreTokens() ? findDomain(st.nextToken()) : null;
  }

  public Domain findDomain(String domainName) {
    return domainName == null ? null : new AppDomain(domainName, this);
  }

  /**
   * No roles are defined up front: any role name is valid.
   */
  public Set getRoleSet() {
    return new HashSet();
  }

  public DomainDefinition findDomainDefinition(String name) {
    return DEFINITION_NAME.equals(name) ? this : null;
  }

  public Set findDomainRoles(Iterator roleNames, Domain domain) {
    Set roles = new HashSet();
    while (roleNames.hasNext()) {
      roles.add(new NamedRole((String) roleNames.next()));
    }
    return roles;
  }

  /**
   * Role names separated by commas (and blanks).
   */
  public Set deriveRoleSetFromRoleString(String roles) {
    Set set = new HashSet();
    if (roles != null) {
      StringTokenizer st = new StringTokenizer(roles, ", ");
      while (st.hasMoreTokens()) {
        set.add(new NamedRole(st.nextToken()));
      }
    }
    return set;
  }

  public UserType findUserType(String name) {
    return null;
  }

  public UserFunction findUserFunction(String name) {
    return null;
  }

  public PartnerType findPartnerType(String name) {
    return null;
  }

  public String toString() {
    return "DomainDefinition[" + DEFINITION_NAME + "]";
  }
}
