/*
 * Finds one partner key for an access policy: the root partner key of the acting user or of a
 * resource's owner, or the plain partner key when no root key is set. The accessor flag given to
 * initialize decides which path evaluate takes. User accessors read the User's bean directly,
 * while other services look the resource's owner up in the shared OwnerCache. Failures inside
 * evaluate come back as PolicyManagerInvocationException.
 */
package com.selnolia.reference.dcm.entitlement;

import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.bean.simple.C3PrimaryRWBean;
import com.selnolia.bean.simple.IRdC3PrimaryRW;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.entitlement.OwnerCache;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Return the "root" partner key for a resource's owner, or the owner's
 * partner key if no root partner key is set.
 * <br>
 */
public class OwnersRootPartnerKeyService implements PolicyManagerAccessService {

 // Class Variables
  //

  private static final Logger LOGGER = LogManager.getLogger(OwnersRootPartnerKeyService.class);

  //
  // Instance Variables
  //

  private String m_serviceName = null;
  /**
   * Stays false until initialize runs, so evaluate treats the resource as an owned resource by
   * default.
   */
  private boolean m_isUserAccessor = false;

//----------------------------------------------------------------------
// Contructors
//

  /**
   * Creates the service.
   */
  public OwnersRootPartnerKeyService() {
  }

//----------------------------------------------------------------------
// External Behavior
//

  /**
   * Call the service initializer.
   */
  public void initialize(String name, boolean isUserAccessor) {
    m_serviceName = name;
    m_isUserAccessor = isUserAccessor;
  }

  public PolicyManagerQueryBuilder createQueryBuilder( Class resourceClass,
      int dsQueryOperator, List constantList, PolicyManagerTraceBuffer traceBuffer) {
    // Unlike evaluate, this gives no query builder at all; it returns null rather than throwing.
    return null;
  }

  public Class getAccessedClass() {
    return C3PrimaryRWBean.class;
  }

  public Object evaluate(Object resource) {
    try {
      Long rootPartnerKey;

      // A true flag means the resource must be a User, and a false one means it must be an
      // IRdC3PrimaryRW. Any other type raises ClassCastException, which is caught below.
      if (isUserAccessor())   {
        User user = (User) resource;
        IRdUser userBean = user.getUserBean();
        rootPartnerKey = userBean.getRootPartnerKey();
        // Fallback example: a user whose root key is null and whose partner key is 42 yields 42.
        if (rootPartnerKey == null) {
          rootPartnerKey = userBean.getPartnerKey();
        }
      }
      else {
        IRdC3PrimaryRW rdC3Resource = (IRdC3PrimaryRW)resource;
        Long ownerKey = rdC3Resource.getOwnedBy();
        IRdUser owner = OwnerCache.getCache().getCachedOwner(ownerKey);
        // An owner key that is not in the cache is only logged and yields null, so callers must
        // accept a null result.
        if (owner == null) {
          LOGGER.warn("Unknown Owner: " + ownerKey + " for resource of class " + resource.getClass().getName());
          rootPartnerKey = null;
        } else {
          rootPartnerKey = owner.getRootPartnerKey();
          if (rootPartnerKey == null) {
            rootPartnerKey = owner.getPartnerKey();
          }
        }
      }
      return rootPartnerKey;
    } catch (ClassCastException cce) {
      // ClassCastException is caught before the general Exception so that a wrong resource type
      // gets its own message.
      throw new PolicyManagerInvocationException("Resource of type \""
          + resource.getClass().getName() + "\" must extend C3PrimaryRW");
    } catch (Exception e) {
      throw new PolicyManagerInvocationException("Evaluating resource of type: "
      + resource.getClass().getName(), e);
    }
  }

  public Class getReturnedClass() {
    return Long.class;
  }

  public String getServiceName() {
    return m_serviceName;
  }

  public boolean isUserAccessor() {
    return m_isUserAccessor;
  }
  
  /* Does not support predictive access control.
   */

  public boolean isPredictiveAccessControlSupported() {
    return false;
  }

}
