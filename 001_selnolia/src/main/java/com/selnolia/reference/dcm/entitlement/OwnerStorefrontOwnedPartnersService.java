package com.selnolia.reference.dcm.entitlement;

import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.C3PrimaryRWBean;
import com.selnolia.bean.simple.IAccLightWeightPartner;
import com.selnolia.bean.simple.IAccLightWeightPartnerList;
import com.selnolia.bean.simple.IDataUser;
import com.selnolia.dcm.entitlement.OwnerCache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  The Storefront owner access service takes the owner of the 
 *  resource and returns all associated partners based on StorefrontKey
 *  
 */
public class OwnerStorefrontOwnedPartnersService 
  implements PolicyManagerAccessService {
	
  //----------------------------------------------------------------------
  // Class Variables
  //
  private static final Logger log = 
    LogManager.getLogger(OwnerStorefrontOwnedPartnersService.class);

  //---------------------------------------------------------------------
  // Member Variables
  //

  private String m_serviceName = null;
  private boolean m_isUserAccessor = false;

//----------------------------------------------------------------------
// Contructors
//

  /**
   * Create an instance has all of its object information
   * deffered to the initialize method below. 
   * 
   */
  public OwnerStorefrontOwnedPartnersService() {
  }

  //----------------------------------------------------------------------
  // Public Behavior
  //

  /**
   * Initialize the service by setting the name of the service, and 
   * whether or not it is a userAccessService or not
   */
  public void initialize(String name, boolean isUserAccessor) {
    m_serviceName = name;
    m_isUserAccessor = isUserAccessor;
  }

  public PolicyManagerQueryBuilder createQueryBuilder(Class resourceClass,
      int queryOperator, List constantList, PolicyManagerTraceBuffer traceBuffer) {
    // No query builder is offered, so access is checked on each resource through evaluate.
    throw new UnsupportedOperationException();
  }

  /**
   *  Returns the class that the access service is for. 
   * 
   * @return C3PrimaryRWBean
   */
  public Class getAccessedClass() {
    return C3PrimaryRWBean.class;
  }

  /**
   *  Returns the set of selected partner keys.
   *  
   * @param resource the resource we want to find
   * 
   * @return object the partner keys
   */
  public Object evaluate(Object resource) {
    Set toReturn = new HashSet(); 
    // The resource must be a C3PrimaryRWBean. This cast is outside the try, so a wrong type
    // escapes as ClassCastException rather than PolicyManagerInvocationException.
    C3PrimaryRWBean bean = (C3PrimaryRWBean)resource;
    Long ownedById = bean.getOwnedBy();
    // The owner is found in OwnerCache by the resource's OwnedBy key, and its partner key is the
    // storefront key matched below.
    IDataUser caBean = OwnerCache.getCache().getCachedOwner(ownedById);
    if (caBean == null) {
      throw new PolicyManagerInvocationException("Evaluating resource of type: "
                     + resource.getClass().getName(),
                     new NullPointerException("No cached owner for key: " + ownedById));
    }
    
    Long sfKey = caBean.getPartnerKey();
         
    try {        
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);

      // StorefrontKey equals sfKey and Storefront is true
      IDsQuery q = QueryHelper.newWhereClause( "StorefrontKey", DsQueryOperators.EQUALS, sfKey);        
      q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, 
         QueryHelper.newWhereClause( "Storefront", DsQueryOperators.EQUALS, Boolean.TRUE));
    
      IAccLightWeightPartnerList pList = iPartnerMgrAPI.getLightWeightPartnerList(null, q);
      Iterator it = pList.getIterator();       
             
      // A null iterator is treated as no matching partners.
      while (it != null && it.hasNext()) {            
         IAccLightWeightPartner p = (IAccLightWeightPartner)it.next();
         toReturn.add(p.getPartnerKey());      
      }    
    }
    catch (Exception e) {
       // Any failure in the partner lookup is wrapped with the resource type, and no keys are
       // returned, not even the owner's.
       throw new PolicyManagerInvocationException("Evaluating resource of type: "
                      + resource.getClass().getName(), e);
    }
    
    // Add the owner's partner key as well.
    toReturn.add(sfKey);
    
    // On success the set always includes the owner's own key. For example, matches {12, 15} with
    // owner key 12 give {12, 15}.
    return toReturn;
     
    
  }

  /**
   *  Returns the class reported as the return type of the service.
   *  
   * @return Long
   */
  public Class getReturnedClass() {
    return Long.class;
  }

  /**
   *  Returns the service name.
   *  
   * @return String
   */
  public String getServiceName() {
    return m_serviceName;
  }

  /**
   *  Returns whether this service is an user accessor or not. 
   *  
   * @return boolean
   */
  public boolean isUserAccessor() {
    return m_isUserAccessor;
  }
  
  /* Does not support predictive access control.
   */

  public boolean isPredictiveAccessControlSupported() {
    return false;
  }  
}
