package com.selnolia.reference.dcm.entitlement;

import com.selnolia.api.accessPolicy.PolicyManagerAccessService;
import com.selnolia.api.accessPolicy.PolicyManagerInvocationException;
import com.selnolia.api.accessPolicy.PolicyManagerQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerSubQueryBuilder;
import com.selnolia.api.accessPolicy.PolicyManagerTraceBuffer;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchyNode;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.C3PrimaryRWBean;
import com.selnolia.bean.simple.GroupBean;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.bean.simple.PartnerRelationshipBean;
import com.selnolia.bean.simple.PartnerSelectorBean;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.dcm.authentication.User;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Returns all parent partner keys for the partner specified in the
 *  input resource.
 *
 */
public class PartnerAncestorsService implements PolicyManagerAccessService {
  //----------------------------------------------------------------------
  // Class Variables
  //

  private static Logger LOGGER = 
    LogManager.getLogger(PartnerAncestorsService.class);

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
  public PartnerAncestorsService() {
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

  public PolicyManagerQueryBuilder createQueryBuilder(Class resourceClass, 
    int dsQueryoperator, List constantList, 
    PolicyManagerTraceBuffer traceBuffer) {

    PolicyManagerQueryBuilder retval = null;

    // An empty constant list gets QUERY_BUILDER_NEVER instead of a query.
    if(constantList.size() == 0) {
      retval = PolicyManagerQueryBuilder.QUERY_BUILDER_NEVER;
    }

    // Selects the partners whose key or ancestor key matches the
    // constant (or the list of constants).
    else if (constantList.size() == 1) {
      // With one constant, both clauses compare against that single value. With several, the whole
      // list is passed as the operand instead.
      Object constant = constantList.iterator().next();

      IDsQuery w1 = QueryHelper.newWhereClause("PartnerKey", 
        DsQueryOperators.EQUALS, constant);
      IDsQuery whereClause = QueryHelper.addWhereClause(w1, DsQueryOperators.OR, 
        "AncestorKey", DsQueryOperators.EQUALS, constant);

      // The subquery runs over PartnerHierarchy, with PartnerKey named on both sides of the join.
      // The single and multiple branches differ only in the operand.
      retval = new PolicyManagerSubQueryBuilder("PartnerKey", "PartnerKey",
        "PartnerHierarchy", whereClause);
    } else {
      IDsQuery w1 = QueryHelper.newWhereClause("PartnerKey", 
        DsQueryOperators.EQUALS, constantList);
      IDsQuery whereClause = QueryHelper.addWhereClause(w1, DsQueryOperators.OR, 
        "AncestorKey", DsQueryOperators.EQUALS, constantList);

      retval = new PolicyManagerSubQueryBuilder("PartnerKey", "PartnerKey",
        "PartnerHierarchy", whereClause);
    }

    return retval;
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
   *  Returns the ancestor partner keys of the partner of the resource.
   *
   *  @param resource the resource of the implementing class
   *
   *  @return Set of ancestor partner keys, empty if the partner is not in the hierarchy
   */
  public Object evaluate(Object resource) {

    Long partnerKey;

    // Each accepted type supplies a partner key, directly or, for User, through its user bean. The
    // first matching instanceof test wins.
    if (resource instanceof com.selnolia.dcm.authentication.User) {
      com.selnolia.dcm.authentication.User u = 
        (com.selnolia.dcm.authentication.User)resource;
      UserBean ub = (UserBean)u.getUserBean();
      partnerKey = ub.getPartnerKey();
    } else if(resource instanceof UserContactBean) {
      UserContactBean uc = (UserContactBean)resource;
      partnerKey = uc.getPartnerKey();
    } else if(resource instanceof UserBean) {
      UserBean ub = (UserBean)resource;
      partnerKey = ub.getPartnerKey();
    } else if(resource instanceof PartnerBean) {
      PartnerBean pb = (PartnerBean)resource;
      partnerKey = pb.getPartnerKey();
    } else if(resource instanceof LightWeightPartnerBean)  {
      LightWeightPartnerBean lpb = (LightWeightPartnerBean)resource;
      partnerKey = lpb.getPartnerKey();
    } else if(resource instanceof PartnerRelationshipBean)  {
      PartnerRelationshipBean prb = (PartnerRelationshipBean)resource;
      partnerKey = prb.getPartnerKey();
    } else if(resource instanceof PartnerSelectorBean)  {
      PartnerSelectorBean psb = (PartnerSelectorBean)resource;
      partnerKey = psb.getPartnerKey();
    } else if(resource instanceof GroupBean)  {
      GroupBean gb = (GroupBean)resource;
      partnerKey = gb.getPartnerKey();
    } else {
      // Thrown outside the try, so it reaches the caller unwrapped, with the list of accepted
      // types.
      throw new PolicyManagerInvocationException("Resource of type \""
          + resource.getClass().getName() + "\" must extend one of "
          + "User, UserContact, Partner, LightWeightPartner, PartnerRelationship, "
          + "PartnerSelector or Group");
    }

    try {
      IPartnerMgrAPI p = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
      IPartnerHierarchyNode node = p.getPartnerHierarchy().getPartnerHierarchyNode(partnerKey);
      // A partner absent from the hierarchy has no ancestors, so an empty set is returned instead
      // of null.
      if (node == null)      {
        return new HashSet();
      }

      Set ancestors = node.getAncestorKeys();
      return ancestors;
    } catch (ProfileMgrException e) {
      // Hierarchy errors become a warning and an empty set, so the resource then matches no
      // ancestor. Other exceptions are wrapped and thrown.
      LOGGER.warn("Partner hierarchy error for partnerKey " + partnerKey, e);
      return new HashSet();
    } catch (Exception e) {
      // Any other failure is wrapped with the service name and the resource.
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
    // True because createQueryBuilder supplies a where-clause builder, unlike the services here
    // that throw or return null there.
    return true;
  }

}
