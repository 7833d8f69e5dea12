package com.selnolia.api.dataservices;

import java.util.List;

/**
 * SPIPersistenceCallout is a callback interface. A callback can be registered
 * for a specific data object. The callback will be invoked before
 * a data object is restored, persisted or updated.
 */

public interface SPIPersistenceCallout
{

  //---------------------------------------------------------------------------
  /**
   * Callback method that will be invoked before restore in DataObject.
   *
   * @param origBean  The bean being restored.
   *
   * @param originalSubmittedQuery   The DsQuery originally submitted.
   *
   * @param userContext  UserContext object
   *
   * @param dataContext  The DataContext object
   *
   * @return Query     The input query or one that the the callback wishes to use
   */
  //---------------------------------------------------------------------------
  IDsQuery doPreRestore( IData origBean,
                          IDsQuery    originalSubmittedQuery,
                          UserContext userContext,
                          DataContext dataContext ) throws Exception;

  //---------------------------------------------------------------------------
  /**
   * Callback method that will be invoked before persist in DataObject<br>
   * In persist case obj will be inserted ot update in database
   * <p>
   *
   * @param beanToBePersist  The bean that will be persisted
   *
   * @param userContext  UserContext object
   *
   * @param dataContext  The DataContext object
   *
   * @return boolean    The return value tells  the Dataservices code as to
   *                     whether the persist operation should be performed.<br>
   *                     When Dataservices calls doPrePersist(), and the value return is
   *                     false, then the information will NOT be persisted. If the value
   *                     true is returned, then Dataservices will persist the contents of
   *                     the bean passed in.
   *
   */
  //---------------------------------------------------------------------------
  boolean doPrePersist( IData beanToBePersist,
                         UserContext userContext,
                         DataContext dataContext ) throws Exception;

  //---------------------------------------------------------------------------
  /**
   * Callback method that will be invoked before update in DataObject.<br>
   * In update case obj will be updated that meet the query.
   * <P>
   * The difference from doPrePersist is that SPIPersistentCallout can change
   * update fields and query conditions.
   *
   * @param valueObject  The bean that will be persisted
   *
   * @param originalSubmittedQuery The original query
   *
   * @param dbSubmittedUpdateFbkMask The original update mask
   *
   * @param lstDsUpdateFields The original List of update fields that will
   *                   be  used to update the database
   *
   * @param userContext  UserContext object
   *
   * @param dataContext  The DataContext object
   *
   * @return IDsQuery The resultant query.  The callback implementer can
   *                  change the update fields and the update's where clause.
   *
   */
  //---------------------------------------------------------------------------
  IDsQuery doPreUpdate( IData      valueObject,
                         IDsQuery originalSubmittedQuery,
                         int      dbSubmittedUpdateFbkMask,
                         List     lstDsUpdateFields,
                         UserContext userContext,
                         DataContext dataContext ) throws Exception;

}
