package com.selnolia.reference.dcm.entitlement;

import com.selnolia.api.accessPolicy.EntitlementContext;
import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerConfigurationException;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerPrincipalQualifier;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.accessPolicy.Principal;
import com.selnolia.api.accessPolicy.PrincipalType;
import com.selnolia.api.dispatchAuthorization.DomainRole;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.dispatchAuthorization.EntitlementRepository;
import com.selnolia.api.dispatchAuthorization.Role;
import com.selnolia.bean.simple.IRdC3PrimaryRW;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.dcm.authentication.User;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Return a set of formal role names that the user playing the role 
 * that has been requested.
 * 
 */
public class FormalRoleService implements PolicyManagerAccessService, 
  PolicyManagerPrincipalQualifier {
	
//----------------------------------------------------------------------
// Class Variables
//
  private static final Logger log = 
    LogManager.getLogger(FormalRoleService.class);

//----------------------------------------------------------------------
// Instance Variables
//
  private String m_name = null;
  private boolean m_isUserAccessor = false;
  private PrincipalType m_principalType = null;

//----------------------------------------------------------------------
// Contructors
//

  /**
   * Creates the role entitlement service.
   * 
   */
  public FormalRoleService() {
  }

//----------------------------------------------------------------------
	// PM Configuration Behavior
	//

	public PolicyManagerQueryBuilder createQueryBuilder(Class resourceClass,
			int dsQueryOperator, List constantList, PolicyManagerTraceBuffer traceBuffer) {
		// This service builds no query, so the Policy Manager can only use it through evaluate on
		// each resource.
		throw new UnsupportedOperationException();
	}
	
  /**
   *  Initializes the service
   *  
   * @param name the name of the service
   * @param isUserAccessor boolean for whether this is an accessor service
   *                       or a user service analog.
   */
  public void initialize(String name, boolean isUserAccessor) {
    // Stored as given. getServiceName and toString return this value, which is null until
    // initialize runs.
    m_name = name;
    m_isUserAccessor = isUserAccessor;
  }

  /**
   *  Returns the accessed class.
   *  
   * @return accessed class
   */
  public Class getAccessedClass() {
    return IRdC3PrimaryRW.class;
  }

//----------------------------------------------------------------------
// Service Behaviors
//

  /**
   *  Returns the formal role names for the roles of the given user.
   */
  public Object evaluate(Object resource) {

    // Currently the service supports
    // entitlement on a user (not an accessor run on a user).
    // accessor is not run on individual resources.

    EntitlementRepository repository =
      EntitlementFactory.getRepository();

    // A set, so several roles that share one formal role add its name only once.
    Set formalRoleNameSet = new HashSet();
    String roles;

    // User, UserBean and UserContactBean are the only accepted resource types. Any other type
    // throws, and a null resource fails on getClass with a NullPointerException.
    if (resource instanceof User) {
      User user = ((User)resource);
      roles = user.getRoles();
    } else if (resource instanceof UserBean) {
      UserBean bean = (UserBean)resource;
      roles = bean.getRoles();
    } else if (resource instanceof UserContactBean) {
      UserContactBean bean = (UserContactBean)resource;
      roles = bean.getRoles();
    } else {
      throw new PolicyManagerInvocationException("Bad datatype, " + 
        resource.getClass().getName() + ", for service");
    }

    // The repository parses the role string, and each element of the returned set is cast to Role
    // below.
    Set roleSet  = repository.deriveRoleSetFromRoleString(roles);
    Iterator iterator = roleSet.iterator();

    while(iterator.hasNext()) {
      Role role = (Role)iterator.next();
      // Domain roles are reduced to their formal role, so the set holds formal role names only.
      if (role instanceof DomainRole) {
        DomainRole dRole = (DomainRole)role;
        role = dRole.getFormalRole();
      }
      String formalName = role.getRoleName();
      formalRoleNameSet.add(formalName);
      log.debug("FormalRoleService, adding to set: " + formalName);
    }
    
    // Returned as a Set of names, matching getReturnedClass.
    return formalRoleNameSet;
  }

  /* Does not support predictive access control.
   */

  public boolean isPredictiveAccessControlSupported() {
    // Reports false, in line with createQueryBuilder being unsupported.
    return false;
  }

  /**
   *  Returns the return type of the service.
   *  
   * @return Set
   */
  public Class getReturnedClass() {
    return Set.class;
  }

  /**
   *  Returns a string for the service name.
   *  
   * @return String
   */
  public String getServiceName() {
    return m_name;
  }

  /**
   *  Returns a boolean for whether this service is an accessor
   *  service, or a user service analog.
   *    
   * @return boolean
   */
  public boolean isUserAccessor() {
    return m_isUserAccessor;
  }

  /**
   *  Returns a boolean for the principal qualifier.
   *  
   * @param context the entitlement context
   * @param principal the intended principal
   *  
   * @return boolean
   */
  public boolean qualify(EntitlementContext context, Principal principal) {
    // The principal qualifies only if its name is one of the actor's formal role names. A non-user
    // actor gives null and so never qualifies.
    Collection principals = getCurrentPrincipals(context);
    return principals != null && principals.contains(principal.getPrincipalName());
  }

  /**
   *  Returns the formal role names of the context's actor.
   *  
   * @param context the entitlement context
   *    
   * @return Collection, or null if the actor is not a user
   */
  public Collection getCurrentPrincipals(EntitlementContext context) {
    try {
      // The actor must be a User. Any other actor type lands in the catch and yields null instead
      // of throwing.
      User user = (User)context.getActor();
      return (Collection)evaluate(user);
      }
    catch (ClassCastException cce) {
      cce.printStackTrace();
      return null;
    }
  }
  
  public PrincipalType getPrincipalType() {
    // Held for the Policy Manager; nothing in this class reads it.
    return m_principalType;
  }
  public void setPrincipalType(PrincipalType principalType)
    throws PolicyManagerConfigurationException {

    m_principalType = principalType;
  }

  public String toString() {
    // Null until initialize has set the name.
    return getServiceName();
  }
  
}
