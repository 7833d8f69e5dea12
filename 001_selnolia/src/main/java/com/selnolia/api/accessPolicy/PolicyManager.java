package com.selnolia.api.accessPolicy;

import com.selnolia.api.dataservices.IDsQuery;

/**
 * Decides access to objects by the access policies: an object is in scope when a policy covers
 * its class; an action on it is permitted when one of the policy's permits holds for the current
 * user. Actions are "Restore", "Update", "Create" and "Delete".
 */
public interface PolicyManager {

  /**
   * Whether any policy covers the class of the resource.
   */
  public boolean inScope(Object resource);

  /**
   * Whether the current user may perform the action on the resource; true for a resource no
   * policy covers.
   */
  public boolean isActionPermitted(String action, Object resource);

  /**
   * Whether the policy of the action on the class can be expressed as a query condition, so a
   * restore can be filtered in the database (computeWhereClause).
   */
  public boolean supportsPredictiveAccessControl(String action, Class resourceClass);

  /**
   * The query restricted to the objects of the class the current user may perform the action on;
   * null when the user may perform it on none.
   */
  public IDsQuery computeWhereClause(IDsQuery query, String action, Class resourceClass);
}
