package com.selnolia.dataservices;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;

/**
 * The entitlement adapter defines a standard way for an entitlement
 * implementation to interact with DataServices. The adapter provides the
 * following functions:
 * <ul>
 * <li> Defines if an entity class is entitlement managed in the context of an
 * IPrincipal
 * <li> Method to check if the user has permission to read the specified data
 * element
 * <li> Method to check if the user has permission to write to the specified
 * data element
 * <li> Method to check if the user has permission to insert the specified data
 * element
 * <li> Method to check if the user has permission to delete the specified data
 * element
 * <li> Method to determine whether predictive access control query is supported
 * for this entity class
 * <li> Method to compute the predictive access control query for the specified
 * list of entities that support the predictive query control
 * </ul>
 */
public interface EntitlementAdapter {

  /**
   * Returns true if the entitlement is managed in the context of an
   * IPrincipal for the specified class object, otherwise false is returned.
   * 
   * @param object
   *          The entity class for which entitlement status is to be checked.
   * 
   * @return boolean True if entitlement is managed in the context of an
   *         IPrincipal for the specified entity class.
   */

  public boolean isEntitlementManaged(Class object);

  /**
   * Method to check if the current user may read the specified data object.
   * 
   * @param obj
   *          The bean object to check
   * @return boolean Returns true if the object is readable, otherwise false
   */

  public boolean isReadable(IData obj);

  /**
   * Method to check if the current user may write the specified data object.
   * 
   * @param obj
   *          The bean object to check
   * @return boolean Returns true if the object is writable, otherwise false
   */

  public boolean isWritable(IData obj);

  /**
   * Method to check if the current user may insert the specified data object.
   * 
   * @param obj
   *          The bean object to check
   * @return boolean Returns true if the object is insertable, otherwise false
   */

  public boolean isInsertable(IData obj);

  /**
   * Method to check if the current user may delete the specified data object.
   * 
   * @param obj
   *          The bean object to check
   * @return boolean Returns true if the object is deletable, otherwise false
   */

  public boolean isDeletable(IData obj);

  /**
   * Returns true if predictive access control is supported for this entity.
   * 
   * @param classNm
   *          The entity class to check
   * @return boolean True if predictive access control query is supported for
   *         this entity, otherwise false.
   */
  public boolean canDoPredictiveAccessControl(Class classNm);

  /**
   * Method to compute the predictive access control query for the specified
   * entity.
   * 
   * @param ctlQuery
   *          The query holding the search conditions
   * @param classNm
   *          The entity for which the criteria has been submitted
   * 
   * @return IDsQuery Returns the query to generate the predictive access
   *         control based on the current access rights.
   */

  public IDsQuery computePredictiveAccessControlQuery(
      IDsQuery ctlQuery, Class classNm);

  /**
   * Login of the user on whose behalf this adapter answers the permission checks above.
   */
  public String getUserLogin();

  /**
   * Key of that user. The return type is a Long object rather than a primitive, so callers should
   * allow for null.
   */
  public Long getLoggedInUserKey();
}
