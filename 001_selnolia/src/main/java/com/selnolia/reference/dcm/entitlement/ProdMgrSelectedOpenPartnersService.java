package com.selnolia.reference.dcm.entitlement;

import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.C3PrimaryRWBean;
import com.selnolia.bean.simple.ProductBean;
import com.selnolia.bean.simple.ProductCategoryBean;
import com.selnolia.bean.simple.ProductMgrACLBean;
import com.selnolia.bean.simple.ProductMgrAccessBean;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Returns a Set of selected open partner keys for the ProductCategory
 *  or Product that is passed as the resource instance.
 *
 */
public class ProdMgrSelectedOpenPartnersService
 implements PolicyManagerAccessService {
  //----------------------------------------------------------------------
  // Class Variables
  //

   private static final Logger log =
    LogManager.getLogger(ProdMgrSelectedOpenPartnersService.class);

  //----------------------------------------------------------------------
  // Instance Variables
  //

  private String m_serviceName = null;
  private boolean m_isUserAccessor = false;

//----------------------------------------------------------------------
// Contructors
//

  /**
   * Creates the service.
   *
   */
  public ProdMgrSelectedOpenPartnersService() {
  }

  //----------------------------------------------------------------------
  // Policy Manager Configuration Behaviors
  //

  /**
   *  Initializes the service with the service name and whether it is
   *  a user or access service
   *
   *  @param name the name of the service
   *  @param isUserAccessor is this an accessor service or a user service analog
   */
  public void initialize(String name, boolean isUserAccessor) {
    m_serviceName = name;
    m_isUserAccessor = isUserAccessor;
  }

  public PolicyManagerQueryBuilder createQueryBuilder( Class resourceClass,
      int dsQueryOperator, List constatList, PolicyManagerTraceBuffer traceBuffer) {
    // No query builder is offered, matching isPredictiveAccessControlSupported returning false.
    throw new UnsupportedOperationException();
  }

  /**
   *  Returns the class for the implementation.
   *
   *  @return the implementing class
   */
  public Class getAccessedClass() {
    return C3PrimaryRWBean.class;
  }

  /**
   *  Returns the group keys in the access list of the resource.
   *
   *  @param resource the resource of the implementing class
   *
   *  @return Set of the selected group keys
   */
  public Object evaluate(Object resource) {
    try {
      // Step 0.  Extract the access key
      Long accessKey;
      // The access key from either type selects the ACL. ProductCategoryBean is tested first.
      if (resource instanceof ProductCategoryBean) {
        ProductCategoryBean pbean = (ProductCategoryBean)resource;
        accessKey = pbean.getAccessKey();
      }
      else if (resource instanceof ProductBean) {
        ProductBean pbean = (ProductBean)resource;
        accessKey = pbean.getAccessKey();
      }
      else {
        // Thrown inside the try, so it is caught below and rewrapped with the service name.
        throw new PolicyManagerInvocationException("Resource of type \""
            + resource.getClass().getName() + "\" must extend one of "
            + "ProductCategory or Product");
      }

      // Step 1.  Retrieve the ACLBean cooresponding to the access key,
      // looked up by its fully qualified class name
      ProductMgrACLBean acl = null;
      // A fresh ACL bean is obtained by class name on every evaluation.
      acl = (ProductMgrACLBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductMgrACLBean");
      acl.setAccessKey(accessKey);
      // The access key must be set before this restore, since it selects which ACL is loaded.
      acl.restore(-1, false);

      // Step 2.  Extract the group keys into a set
      Iterator it = acl.getProductMgrAccessIterator();
      // Group keys are collected into a set, so duplicates collapse, and an ACL with no entries
      // gives an empty set.
      HashSet result = new HashSet();
      while (it.hasNext()) {
        ProductMgrAccessBean bean = (ProductMgrAccessBean)it.next();
        result.add(bean.getGroupKey());
      }
      log.info( "ProdMgrSelectedOpenPartnersService: selected partner keys: " + result );
      return result;
    }
    catch (Exception e) {
      // Every failure, including an unsupported resource type, reaches the caller as
      // PolicyManagerInvocationException.
      throw new PolicyManagerInvocationException(
            "Failure evaluating PolicyManager AccessService " + getServiceName()
            + "for resource " + resource, e);
    }
  }

  /**
   *  Returns the type of the object returned.
   *
   *  @return class object of the returned class
   */
  public Class getReturnedClass() {
    return java.util.Set.class;
  }

  /**
   *  Returns the name of the service.
   *
   *  @return String for the service name
   */
  public String getServiceName() {
    return m_serviceName;
  }

  /**
   *  Returns if this is a user service or access service.
   *  It will be true if it is a user service analog.
   *
   *  @return boolean if it is a user service analog
   */
  public boolean isUserAccessor() {
    return m_isUserAccessor;
  }

  public boolean isPredictiveAccessControlSupported() {
    return false;
  }

}
