package com.selnolia.dcm.entitlement;

import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.DomainDefinition;
import com.selnolia.api.dispatchAuthorization.DomainNameResolver;
import com.selnolia.api.dispatchAuthorization.DomainRole;
import com.selnolia.api.dispatchAuthorization.DomainRoleAPI;
import com.selnolia.api.dispatchAuthorization.FormalRole;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a class to always answer with "Enterprise" from
 * <ul>       
 * <li>public String resolvePathToDomainName(String path) { return "Enterprise"; }</li>
 *  
 * </ul>
 *      
 */
public class EnterpriseDomainNameResolver implements DomainNameResolver {
  private static final Logger log = LogManager.getLogger(EnterpriseDomainNameResolver.class);

  private DomainDefinition m_domainDef;
  
  public void setDomainDef(DomainDefinition domainDef) {
    m_domainDef = domainDef;
  }
  
  /**
   * Answers false for every path, although resolvePathToDomainName still maps every path to
   * "Enterprise".
   */
  public boolean pathIsInScope(String path) { 
    //Irrelevant of Path, this resolver resolves to "Enterprise"
    return false;
  }

  
  public String resolvePathToDomainName(String path) {
    return "Enterprise";
  }

  /* (non-Javadoc)
   * @see com.selnolia.api.dispatchAuthorization.DomainNameResolver#resolveRole(com.selnolia.api.dispatchAuthorization.FormalRole, com.selnolia.api.dispatchAuthorization.Domain)
   */
  public DomainRole resolveRole(FormalRole role, Domain domain) {
    Set roles = m_domainDef.getRoleSet();
    // The role must be in this definition's role set, and the domain's definition must be this
    // exact instance; otherwise null lets the next resolver try.
    if(!roles.contains(role)) {
      //Not associated with this domain 
      //return null and continue to the next DomainNameResolver in the list in DomainPath.
      log.warn("EnterpriseDomainNameResolver.resolveRole failure for role: "+role.getRoleName());
      log.debug("DomainDef: "+m_domainDef.toString());
      
      return null;
    }

    if (domain.getDomainDefinition() != m_domainDef) {
      //return null and continue to the next DomainNameResolver in the list in DomainPath.
      return null;
    }
    // The domain role name is the formal role name itself.
    DomainRole dr = DomainRoleAPI.findDomainRole(role.getRoleName(), role, domain);
    return dr;
  }
  public DomainRole resolveRole(FormalRole formalRole, String domainRoleName) {
    if(! formalRole.getRoleName().equals(domainRoleName)) {
      return null;
    }

    // This overload always resolves in the domain named "Enterprise" of this definition.
    Domain domain = m_domainDef.findDomain("Enterprise");
    return DomainRoleAPI.findDomainRole(domainRoleName, formalRole, domain);
  }
}
