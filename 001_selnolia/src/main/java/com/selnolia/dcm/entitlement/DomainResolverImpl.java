package com.selnolia.dcm.entitlement;

import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.DomainDefinition;
import com.selnolia.api.dispatchAuthorization.DomainNameResolver;
import com.selnolia.api.dispatchAuthorization.DomainRole;
import com.selnolia.api.dispatchAuthorization.DomainRoleAPI;
import com.selnolia.api.dispatchAuthorization.FormalRole;
import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.dcm.hosting.IStorefront;
import com.selnolia.dcm.hosting.IStorefrontFacade;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract class to subclass for getting Domains out of requests and configuring them 
 * with DomainRoles
 
 */
public abstract class DomainResolverImpl implements DomainNameResolver {
  private static final Logger log = LogManager.getLogger(DomainResolverImpl.class);

  /**
   * Both resolveRole methods read this definition, so it must be set before either is called.
   */
  public DomainDefinition m_domainDef;
  
  public void setDomainDef(DomainDefinition domainDef) {
    m_domainDef = domainDef;
  }
  
  /* 
   * Take a facade path and give a domain name.
   * The facade name is the last segment of the path. For example:
   *   
   *   http://shop.example/myBusiness
   *   
   *   path == "/myBusiness"
   *   
   * The facade name "myBusiness" is mapped to a domain name by the subclass.
   *  
   * @return the corresponding domain as implemented by subclassing.   
   * 
   * @see com.selnolia.api.dispatchAuthorization.DomainNameResolver#resolvePathToDomainName(java.lang.String)
   */
  public String resolvePathToDomainName(String path) {
    // The facade name is null when the path has no segment after its last slash, and it is passed
    // to getDomainName as it is.
    String facadeName = findFacadeNameInPath(path);
    return getDomainName(facadeName);
  }

  public  abstract boolean pathIsInScope(String path);
  
  /**
   * @param facadeName
   * @return the domain name for the facade name
   */
  public abstract String getDomainName(String facadeName); 
  
  /**
   * @return the name of the formal domain
   */
  public abstract String getFormalDomainName(); 
  
  /**
   * @param path
   * @return the last segment of the path without any ";jsessionid" suffix,
   * or null if the path has no such segment
   */
  protected String findFacadeNameInPath(String path) {
    // The path must not be null. Only the segment after the last slash counts: "/shop/" and a path
    // without a slash yield null, and "/myBusiness;jsessionid=A1" yields "myBusiness".
    int ix = path.lastIndexOf("/");
    if(ix >= 0 && ix < path.length()-1) {
      String partnerName = path.substring(ix + 1);
      ix = partnerName.indexOf(";jsessionid");
      if(ix >= 0) {
        partnerName = partnerName.substring(0,ix);
        log.warn("Detected and disregarded jsessionid in path: \""+path+"\" result: \""+partnerName+"\"");
      }
      return partnerName;
    }
    log.error("StorefrontDomainResolver cannot determine scope on path: "+path);
    return null;
  }

  /**
   * Method uses DEFAULT STOREFRONT and walks its list of STOREFRONT FACADES to see if the facade
   * name given in the path "isStorefrontInPath"
   * @param path
   * @return true if the facade name in the path matches the id of a facade
   * in the DEFAULT STOREFRONT, ignoring case.
   * 
   */
  protected boolean getIsStorefrontInPathDefault(String path) {
    String facadeNameInPath = findFacadeNameInPath(path);
    IStorefront iStorefront = StorefrontContext.getStorefrontContext().getDefaultStorefront();
    IStorefrontFacade[] facades = iStorefront.getFacades();
    for(int i = 0; i < facades.length; i++){
      IStorefrontFacade iStorefrontFacade = facades[i];
      String id = iStorefrontFacade.getId();
      // equalsIgnoreCase answers false for a null facade name, so a path without a final segment
      // is never matched to a facade.
      if(id.equalsIgnoreCase(facadeNameInPath)) {
        return true;
      }
    }
    //Facade name in path was not found in Default Storefront Facades.
    return false;
  }
  /* (non-Javadoc)
   * @see com.selnolia.api.dispatchAuthorization.DomainNameResolver#resolveRole(com.selnolia.api.dispatchAuthorization.FormalRole, com.selnolia.api.dispatchAuthorization.Domain)
   */
  public DomainRole resolveRole(FormalRole role, Domain domain) {
    Set roles = m_domainDef.getRoleSet();
    // A role outside this definition's role set is left for the next resolver rather than treated
    // as an error.
    if(!roles.contains(role)) {
      //Not associated with this domain, 
      //return null and continue to the next DomainNameResolver in the list in DomainPath.
      log.warn("DomainNameResolverImpl.resolveRole failure for role: "+role.getRoleName());
      log.debug("DomainDef: "+m_domainDef.toString());
      return null;
    }
    // Compared by identity: the domain must belong to the very definition object set on this
    // resolver.
    if (domain.getDomainDefinition() != m_domainDef) {
      //return null and continue to the next DomainNameResolver in the list in DomainPath.
      return null;
    }

    /*
     * The role name must contain a dot "." and no "*" after its first character.
     */
    String roleName       = role.getRoleName();
    domain.getName();

    int ix = roleName.indexOf('.');
    if(ix < 0 || ix > (roleName.length()-1)) {
      throw new SelnoliaRuntimeException("Syntax error, Storefront role: "+roleName);
    }
    if(roleName.indexOf('*') > 0) {
      throw new SelnoliaRuntimeException("Syntax error, Storefront role: "+roleName);
    }
    // The domain role name is the formal role name, unchanged.
    String domainRoleName = roleName;
    
    return DomainRoleAPI.findDomainRole(domainRoleName, role, domain);
  }
  public DomainRole resolveRole(FormalRole formalRole, String domainRoleName) {
    // Only a domain role name equal to the formal role's own name is resolved here. Any other name
    // returns null so the next resolver can try.
    if(! formalRole.getRoleName().equals(domainRoleName)) {
      return null;
    }

    // The domain is looked up in this resolver's definition by the subclass's formal domain name,
    // not taken from a request.
    Domain domain = m_domainDef.findDomain(getFormalDomainName());
    return DomainRoleAPI.findDomainRole(domainRoleName, formalRole, domain);
  }
}
