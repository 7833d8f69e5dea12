package com.selnolia.api.accessPolicy;

import java.util.List;

/**
 * A service the access policies compare values of: evaluated on a resource (an accessor
 * service) or on the current user (a user service analog, isUserAccessor()). Services that can
 * give a query condition support predictive access control.
 */
public interface PolicyManagerAccessService {

  /**
   * Called once by the policy manager with the name the policies use for the service.
   */
  public void initialize(String name, boolean isUserAccessor);

  public String getServiceName();

  public boolean isUserAccessor();

  /**
   * The class of resources the service accepts.
   */
  public Class getAccessedClass();

  /**
   * The class of the value evaluate returns (of its elements, for a set).
   */
  public Class getReturnedClass();

  /**
   * The value of the service for the resource: a single value or a collection of values.
   */
  public Object evaluate(Object resource);

  public boolean isPredictiveAccessControlSupported();

  /**
   * A builder of the query condition that selects the resources of the class whose value
   * compares by the operator (a DsQueryOperators value) with the constants.
   */
  public PolicyManagerQueryBuilder createQueryBuilder(Class resourceClass, int dsQueryOperator, List constantList,
      PolicyManagerTraceBuffer traceBuffer);
}
