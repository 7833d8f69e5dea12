/*
 * Runs the SQL work of the data-service layer. It restores single beans and bean lists by
 * building, preparing and binding SELECT operations. It persists inserted, updated, deleted or
 * erased beans, with their children, through an update service, and it also runs DsUpdate requests
 * as one UPDATE or DELETE statement. Reads use m_querySrvc and writes use m_updtSrvc; each is
 * taken from the bean's connection info when absent and handed down through the recursive helpers.
 * Ad hoc search criteria become SQL text in buildDsQueryExpr, which queues every leaf in
 * m_adhocParams so that bindAdhocQueryParams can later bind the '?' placeholders in the same
 * order. An operation must be prepared on its service before its parameters are bound, and the
 * binding order must match the placeholder order produced when the text was built.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IDsMetaField;
import com.selnolia.api.dataservices.IPersistent;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.NoWriteAccessException;
import com.selnolia.api.dataservices.SQLStat;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-call state lives in instance fields: the two services, the start time and the queued ad hoc
 * parameters. A call therefore depends on the previous call on the same instance having cleared or
 * consumed that state.
 */
class SqlProcessor {
    private final static Logger log = LogManager.getLogger(SqlProcessor.class);
    
    /**
     * Field name that marks the locale column of a localized bean; bindLocale, bindKeyParameters
     * and bindAdhocQueryParams all look for it by this exact name.
     */
    private final static String   LOCALE               = "Locale";
    /**
     * Column descriptor handed to getColumn in getUpdateDate to read the timestamp from the lock
     * operation's result row; one static instance is shared by every processor.
     */
    private final static DataMap  m_lockDesc           = new DataMap(1, 5);

    /**
     * Passed as the last argument of setParameter: IN_PARAM binds a value, OUT_PARAM registers an
     * output parameter, usually with a null value.
     */
    private final static boolean  IN_PARAM             =  false;
    private final static boolean  OUT_PARAM            =  true;

    /**
     * Number of ANSI left-outer-join leaves queued so far by buildDsQueryExpr. Each such leaf is
     * inserted at this index, ahead of the ordinary leaves, so the join values are bound before
     * the other queued values. buildAdhocQuery resets it to 0 before walking a query tree.
     */
    private int              m_numAnsiLojParams;
  /**
   * Set only when the data manager gathers statistics; passed as the start time to the persist and
   * query statistics updates.
   */
  protected long           m_startTime;
  protected long           m_firstPageTime;
  /**
   * Service that runs SELECTs. It is reused when already set, for example after takeOverQuery, and
   * persistDsUpdate briefly points it at the update service so that the ad hoc binding helpers
   * have a service to bind on.
   */
  protected DataService    m_querySrvc;
    /**
     * Service for writes. persist and persistList set it, persistBean may replace it with a linked
     * service, and it stays set after an uncommitted persist until commit() releases it.
     */
    protected DataService    m_updtSrvc;
    /**
     * FIFO queue of DsQuery leaves whose values still need binding; filled by buildDsQueryExpr,
     * drained by bindAdhocQueryParams and emptied by getDsUpdateSql.
     */
    private   ArrayList      m_adhocParams              = new ArrayList();

  /**
   * Adopts another processor's query service and marks it in use by pagination, so the end of
   * restore or restoreList leaves it open; processListResults clears the flag once it finishes
   * filling the cache.
   */
  void takeOverQuery( SqlProcessor dataObj ) throws DataServicesException {
    m_querySrvc = dataObj.m_querySrvc;
    m_querySrvc.setInUseByPagination( true );
  }
  
    /**
     * Restores one bean. The method locks it, picks the ad hoc search path, the key lookup path or
     * the stored procedure path, prepares and binds the operation, runs it and copies the rows
     * into the bean. The lock is released on success and on DataServicesException, and the
     * exception is saved on the bean before it is rethrown.
     */
    void restore(DsContext dsContext, DsBean bean) throws DataServicesException {
        Operation   op = null;
    Object       resultSet = null;
    boolean      keyFound = false, storedProc = false;
    int          paramIdx  = 1;
    String       selectCriteria = null;

    // When the lock cannot be taken the call returns quietly: nothing is read, nothing is thrown
    // and the bean stays as it was.
    if( !bean.lockBean() ) {
      return;
    }

    SQLStat.inc(0);
    if (DsManager.getDM().gatherStats()) {
      m_startTime = System.currentTimeMillis();
    }

    // Cleared up front so a flag left by an earlier restore does not survive this one.
    bean.setMoreResults( false );

    try {
      // An existing service, for example one adopted through takeOverQuery, is used as is;
      // otherwise a new one comes from the bean's connection info.
      if( m_querySrvc == null ) {
              m_querySrvc = bean.getConnectInfo().getQuerySrvc( dsContext);
      }

      op = bean.getQueryOperation();
      storedProc = (op.isSQLStoredProcOperation());

          if (!storedProc) {
              if (dsContext.isSearchQuery()) {
                  // The SQL text has to be fully built, and its values queued, before prepare; the
                  // binding below then fills the placeholders in the order the text was built.
                  buildAdhocQuery((SelectOperation)op, bean);
                  ((SqlDataInterface)m_querySrvc).prepare( dsContext, null, op, true );
                  // Locale values take the first parameter indices starting at 1, and the returned
                  // index is where the ad hoc values start.
                  paramIdx = bindLocale( dsContext, op, bean, paramIdx );
                  bindAdhocQueryParams( bean, op, paramIdx );
              } else if (op != null) {
                  // Returns "COL = ?" terms joined by AND for every leading key field that has a
                  // value, taking missing values from the parent; it returns null when no key
                  // field has a value.
                  selectCriteria = buildKeyParameters( op.isSQLStoredProcOperation(), null, bean );
                  if (selectCriteria != null) {
                      keyFound = true;
                  }
                  // With null criteria the operation string carries no key restriction, and no key
                  // parameters are bound below.
                  op.buildOperationString(dsContext, bean.getConnectInfo(), 
                          dsContext.showInactive(), selectCriteria, null );
                  ((SqlDataInterface)m_querySrvc).prepare( dsContext, null, op, true );
                  paramIdx = bindLocale( dsContext, op, bean, paramIdx );
                  if (keyFound) {
                      // Key values follow the locale values, so their indices start at the index
                      // bindLocale returned.
                      bindKeyParameters(dsContext, op, null, bean, paramIdx );
                  }
              }
          } else {
          // For stored procedures this returns no text, but it still pulls missing key values from
          // the parent bean before the fields are bound as procedure parameters.
          buildKeyParameters( op.isSQLStoredProcOperation(), null, bean );

          ((SqlDataInterface)m_querySrvc).prepare( dsContext, null, op, true );
          // Every field is bound as a procedure parameter here, in field order, starting at index
          // 1.
          bindQueryParameters( bean, op, paramIdx );
      }
      
      op.debugLogSql( false );
          // Executes the prepared operation; processBeanResult then walks the rows through
          // nextRow.
          m_querySrvc.restore(dsContext, op, null);

      // Throws NoDataFoundException when no row arrives and the operation is not a stored
      // procedure; that exception is handled by the catch below like any other
      // DataServicesException.
      processBeanResult(bean, op );
    } catch( DataServicesException ex ) {
      // The failed service is freed and dropped, so the next call fetches a fresh one instead of
      // reusing a service in an unknown state.
      if( m_querySrvc != null ) {
        m_querySrvc.freeResources( op );
        m_querySrvc.free();
        m_querySrvc = null;
      }

      bean.saveException( ex );
      bean.freeLock();
      throw ex;
    }

    // A service owned by pagination must stay open for later pages. The field is cleared in every
    // case, so this processor never touches that service again.
    if( (m_querySrvc != null) && !m_querySrvc.inUseByPagination() ) {
      m_querySrvc.freeResources( op );
      m_querySrvc.free();
    }
    m_querySrvc = null;

    bean.clearException();
    bean.freeLock();
  }
  
    /**
     * Restores a list the same way restore handles one bean. A fresh instance of the list's bean
     * class supplies the query operation, the connection info and the parameter values, and
     * processListResults turns each row into a new bean added to the list.
     */
    void restoreList(DsContext dsContext, DsListBean list) throws DataServicesException {
    Operation   op = null;
    Object       resultSet = null;
    boolean      keyFound = false, storedProc = false;
    int          paramIdx  = 1;
    String       selectCriteria = null;
    DsBean       firstBean = null;

    if( !list.lockBean() ) {
      return;
    }

    try {
        // The bean class needs an accessible no-argument constructor. If creation fails, the lock
        // is released and a DataServicesException naming the class is raised.
        firstBean = (DsBean)list.getBeanClass().newInstance();
    } catch( Exception ex ) {
        list.freeLock();
        throw new DataServicesException("Restore Error - Unable to instantiate bean: " +
                                        list.getBeanClass().getName() );
    }


    SQLStat.inc(0);
    if (DsManager.getDM().gatherStats()) {
      m_startTime = System.currentTimeMillis();
    }

    list.setMoreResults( false );

    try {
      if( m_querySrvc == null ) {
              m_querySrvc = firstBean.getConnectInfo().getQuerySrvc( dsContext);
      }

      op = firstBean.getQueryOperation();
      storedProc = (op.isSQLStoredProcOperation());

          if (!storedProc) {
              if (dsContext.isSearchQuery()) {
                  // The template bean's context drives the ad hoc query, so the search criteria
                  // must have been set on the context that this bean returns.
                  buildAdhocQuery((SelectOperation)op, firstBean);
                  ((SqlDataInterface)m_querySrvc).prepare( dsContext, null, op, true );
                  paramIdx = bindLocale( dsContext, op, firstBean, paramIdx );
                  bindAdhocQueryParams( firstBean, op, paramIdx );
              } else if (op != null) {
                  selectCriteria = buildKeyParameters( op.isSQLStoredProcOperation(), null, firstBean );
                  if (selectCriteria != null) {
                      keyFound = true;
                  }
                  op.buildOperationString(dsContext, firstBean.getConnectInfo(), 
                          dsContext.showInactive(), selectCriteria, null );
                  ((SqlDataInterface)m_querySrvc).prepare( dsContext, null, op, true );
                  paramIdx = bindLocale( dsContext, op, firstBean, paramIdx );
                  if (keyFound) {
                      bindKeyParameters(dsContext, op, null, firstBean, paramIdx );
                  }
              }
          } else {
          // Same as in restore: no text is produced for stored procedures, but missing key values
          // are taken from the parent.
          buildKeyParameters( op.isSQLStoredProcOperation(), null, firstBean );

          ((SqlDataInterface)m_querySrvc).prepare( dsContext, null, op, true );
          bindQueryParameters( firstBean, op, paramIdx );
      }
      
      op.debugLogSql( false );
          m_querySrvc.restore(dsContext, op, null);

      // May return early after filling the first cache page. The service then stays open only if
      // it was already marked as in use by pagination.
      processListResults(list, firstBean, op);
    } catch( DataServicesException ex ) {
      if( m_querySrvc != null ) {
        m_querySrvc.freeResources( op );
        m_querySrvc.free();
        m_querySrvc = null;
      }

      list.saveException( ex );
      list.freeLock();
      throw ex;
    }

    // Mirrors restore: the service is kept only while pagination owns it.
    if( (m_querySrvc != null) && !m_querySrvc.inUseByPagination() ) {
      m_querySrvc.freeResources( op );
      m_querySrvc.free();
    }
    m_querySrvc = null;

    list.clearException();
    list.freeLock();
  }

    /**
     * Completes a persist or persistList that ran with commit false: it commits, resets the bean's
     * state, frees the service and clears the field. It does nothing when no update service is
     * pending.
     */
    void commit( DsPersistent bean ) throws DataServicesException {
        if( m_updtSrvc != null ) {
            m_updtSrvc.commit();
            bean.resetState( true );
            m_updtSrvc.free();
            m_updtSrvc = null;
        }
    }

    void rollback( DsPersistent obj ) throws DataServicesException {

    }

    /**
     * Persists a bean and its children inside one transaction on m_updtSrvc. When srvc is given
     * the caller owns it, and it is not freed on error. With commit true the method commits, frees
     * the service and resets the bean's state; otherwise the service stays in m_updtSrvc for a
     * later commit().
     */
    void persist( DsContext dsContext, DsBean bean, boolean commit, DataService srvc) throws DataServicesException {
    boolean updateAclOk = true;
    int     aclPermission = 0;

    if( !bean.lockBean() ) {
      return;
    }
    SQLStat.inc(1);
    if (DsManager.getDM().gatherStats()) {
      m_startTime = System.currentTimeMillis();
    }

    // A caller-supplied service lets several persist calls share one transaction.
    if( srvc != null ) {
        m_updtSrvc = srvc;
    } else {
        try {
            m_updtSrvc = bean.getConnectInfo().getUpdtSrvc( dsContext);
        } catch( Exception ex ) {
            bean.freeLock();
            throw ex;
        }
    }

    try {
        // aclPermission and updateAclOk are passed through the recursion unchanged.
        persistBean( dsContext, bean, null, aclPermission, updateAclOk );
    } catch( DataServicesException ex ) {
      // Everything written so far in this transaction is rolled back; only a service obtained here
      // is freed.
      m_updtSrvc.rollback();
      if( srvc == null ) {
        m_updtSrvc.free();
      }
      m_updtSrvc = null;

      bean.saveException( ex );
      bean.freeLock();
      throw ex;
    }
     
    // Without commit, the bean state is not reset and the open service waits in m_updtSrvc for
    // commit().
    if (commit) {
          m_updtSrvc.commit();
          m_updtSrvc.free();
          m_updtSrvc = null;
          bean.resetState(true);
    }
    // Runs on both the commit and the non-commit path, measured from the m_startTime set above
    // when statistics are on.
    DsManager.getDM().updatePersistStats( bean.getType(), m_startTime );
    bean.clearException();
    bean.freeLock();
    }
    
    /**
     * Persists every bean of a list in vector order in one transaction. It returns without locking
     * when the vector is empty or its first element is null, and the first bean supplies the
     * connection info. The first failure rolls back all the list's writes.
     */
    void persistList(DsContext dsContext, DsListBean list, boolean commit, DataService srvc) throws DataServicesException {
    boolean updateAclOk = true; 
    int     aclPermission = 0;
        if (list.getVector().isEmpty()) {
            return;
        }
        DsBean firstBean = (DsBean)list.getVector().get(0);

        if (firstBean == null) {
            return;
        }
    if( !list.lockBean() ) {
      return;
    }
    SQLStat.inc(1);
    if (DsManager.getDM().gatherStats()) {
      m_startTime = System.currentTimeMillis();
    }

    if( srvc != null ) {
        m_updtSrvc = srvc;
    } else {
        try {
            m_updtSrvc = firstBean.getConnectInfo().getUpdtSrvc( dsContext);
        } catch( Exception ex ) {
            list.freeLock();
            throw ex;
        }
    }

    try {
            // Loop for each bean
            Iterator beanIter = list.getVector().iterator();
            while( beanIter.hasNext() ) {
                // Each bean is persisted together with its own children before the next bean
                // starts.
                persistBean( dsContext, (DsBean)beanIter.next(), null, aclPermission, updateAclOk );
            }
    } catch( DataServicesException ex ) {
      m_updtSrvc.rollback();
      if( srvc == null ) {
        m_updtSrvc.free();
      }
      m_updtSrvc = null;

      list.saveException( ex );
      list.freeLock();
      throw ex;
    }
     
    // Same commit rule as persist; without commit the service stays pending for commit().
    if (commit) {
          m_updtSrvc.commit();
          m_updtSrvc.free();
          m_updtSrvc = null;
          list.resetState(true);
    }
    DsManager.getDM().updatePersistStats( list.getType(), m_startTime );
    list.clearException();
    list.freeLock();
    }

    /**
     * Persists one bean according to its state. An insert generates keys, fills the audit fields
     * and binds every field. An update may run a consistency check, stamps UpdateDate and binds
     * only the SET columns. Delete and erase bind only the keys, and a bean with no pending change
     * only visits its children. Children of inserted or updated beans are handled after the
     * parent's statement has run.
     */
    void persistBean( DsContext dsContext, DsBean bean, DataService srvcLink, int aclPermission,
                      boolean updateAclOk) throws DataServicesException {
    DsField  keyFld = null;
    DataMap hdrDesc = null;
    Operation op = null;
    Operation lockOp = null;
    int      dataIdx = 0;
    int      paramIdx = 0;
    boolean  beanChanged = true;

      // Recursive calls pass the current service here, so the whole tree shares one transaction.
      if( srvcLink != null ) {
          m_updtSrvc = srvcLink;
      }

    if( bean.isInserted() ) {
      op = bean.getInsertOperation();
      // Keys are generated before binding, so generated values are part of the field values bound
      // below.
      generateKeys(dsContext, bean);

                // Using SYSDATE will guarantee that all dates are the same
                Timestamp sysTime = DsUtil.getSYSDATE( null );
                // A CreateDate set by the caller is kept; only a null date gets the shared system
                // time.
                DsField dateFld = bean.getFieldByName("CreateDate");
                if( dateFld != null ) {
                    if( dateFld.getObjectValue() == null ) {
                        dateFld.setObjectValueDirect( sysTime );
                    }
                }
                DsField userFld = bean.getFieldByName("CreatedBy");
                if( userFld != null ) {
                    if( userFld.getObjectValue() == null ) {
                        // A null CreatedBy takes its value from the parent bean's field of the
                        // same name.
                        bean.getValueFromParent( "CreatedBy", userFld );
                    }
                }
          
                dateFld = bean.getFieldByName("UpdateDate");
                if( dateFld != null ) {
                    if( dateFld.getObjectValue() == null ) {
                        dateFld.setObjectValueDirect( sysTime );
                    }
                }
                userFld = bean.getFieldByName("UpdatedBy");
                if( userFld != null ) {
                    if( userFld.getObjectValue() == null ) {
                        bean.getValueFromParent( "UpdatedBy", userFld );
                    }
                }

              }
    else if( bean.isDeleted() ) {
      op = bean.getDeleteOperation();
      }
    else if( bean.isErased() ) {
      op = bean.getEraseOperation();
      }
    else
      if( bean.isUpdated() ) {
      // The check runs before any change: it compares the stored UpdateDate with the bean's value
      // and throws when they differ.
      if( bean.checkConsistency() ) {
        getUpdateDate( dsContext, bean, true );
      }

            DsField dateFld = bean.getFieldByName("UpdateDate");
            if( dateFld != null ) {
                // On update UpdateDate is always overwritten, with time from the field's own
                // SYSDATE lookup instead of the shared insert time.
                dateFld.setObjectValueDirect( dateFld.getSYSDATE(null) );
                dateFld.setState( (short) 2 );
            }

      op = bean.getUpdateOperation();
      // Returns false when no field is updated and not all columns are written; the bean's state
      // is then reset and no statement runs.
      if( !generateSetClauses( (UpdateOperation)op, bean ) ) {
        bean.resetState( false );
        beanChanged = false;
      }
        }
    else {
        // None of the four states applies, so no statement is prepared; the branch below still
        // persists the children.
        beanChanged = false;
    }

      // In print-only mode nothing is prepared, and setParameter just records values for the
      // printed SQL.
      if( beanChanged && (!dsContext.onlyPrintSql()) ) {
        ((SqlDataInterface)m_updtSrvc).prepare( dsContext, null, op, false );
      }
       

    if( bean.isInserted() ) {
      // Copies join values from the parent and returns how many join fields were set. The field
      // indices start just above that count; for example, two join columns make the first field
      // bind at index 3.
      paramIdx = getExternalKeyValues(dsContext, bean);

      Iterator fldIter = bean.getFieldIterator();
        while( fldIter.hasNext() ) {
            DsField currFld = (DsField) fldIter.next();
            int dataType = currFld.getType();

            // Every field is bound, nulls included, and the index is incremented before each bind.
            paramIdx++;
            Object value = currFld.getObjectValue();
            if (op != null) {
                    setParameter( dsContext, m_updtSrvc, op, paramIdx, dataType, value, IN_PARAM);
            }
        }
    } else if( bean.isUpdated() ) {
      Iterator fldIter = bean.getFieldIterator();
      while( fldIter.hasNext() ) {
          DsField currFld = (DsField) fldIter.next();
          int dataType   = currFld.getType();

          // With updateAllColumns off, only updated fields are bound, which matches the SET list
          // from generateSetClauses. With it on, every updateOk field is bound. Example: with the
          // setting off, a field that is updateOk but unchanged passes the first test but fails
          // the second and is not bound.
          if( currFld.updateOk() || (currFld.isUpdated() && !DsManager.getDM().updateAllColumns()) ) {
            Object value = currFld.getObjectValue();

                    if (op != null) {
                            if (updateAllColumns() || currFld.isUpdated()) {
                                paramIdx++;
                                setParameter( dsContext, m_updtSrvc, op, paramIdx, dataType, value, IN_PARAM);
                            }
            }
          }
      }
    } else {  // no sub-op
      // A bean with no change of its own still passes the shared service to its children, so their
      // changes commit with the parent.
      Iterator childIter = bean.getChildIterator();

      while( childIter.hasNext() ) {
          IPersistent child = (IPersistent)childIter.next();
          if( child.isListBean() ) {
              persistList( dsContext, (DsListBean)child, false, m_updtSrvc);
          } else {
              persistBean( dsContext, (DsBean)child, m_updtSrvc, aclPermission, updateAclOk );
          }
      }
    }                         // end of field processing
       
    // Keys go after the SET values and use the old key values; for delete and erase paramIdx is
    // still 0, so the keys bind from index 1.
    if( bean.isDeleted() || bean.isErased() || bean.isUpdated() ) {
        bindPrimaryKeys( dsContext, bean, op, paramIdx );
    }                           // end of key processing

      if( beanChanged ) {
          // Print-only mode writes the debug SQL, ending in ";", to the print stream and touches
          // no database.
          if( dsContext.onlyPrintSql() ) {
              PrintStream pStream = dsContext.getSqlPrintStream();            

              if( pStream != null ) {
                  pStream.println( op.getDebugSql() + ";");
              }
          } else {
              m_updtSrvc.persist( dsContext, op );
              // The audit logger is named after the context's data bean class, not after the bean
              // being written.
              Logger audit = LogManager.getLogger(dsContext.getDataBean().getClass());
              if (audit.isInfoEnabled()) {
                  logAuditInfo (audit, dsContext, bean);
              }

              m_updtSrvc.freeResources( op );

              // After a write the stored UpdateDate is read back into the bean, so the next
              // consistency check compares against the database's own value; deleted beans skip
              // this.
              if( bean.checkConsistency() && !bean.isDeleted() ) {
                  getUpdateDate( dsContext, bean, false );
              }
          }
      }
      
    // Children run after the parent's statement, so values copied from the parent, such as keys
    // generated above, are already set.
    if( bean.isInserted() || bean.isUpdated() ) {
      Iterator childIter = bean.getChildIterator();

      while( childIter.hasNext() ) {
          IPersistent child = (IPersistent) childIter.next();
          if( child.isListBean() ) {
              persistList( dsContext, (DsListBean)child, false, m_updtSrvc);
          } else {
              persistBean( dsContext, (DsBean)child, m_updtSrvc, aclPermission, updateAclOk );
          }
      }
    }
  }
  
    /**
     * Builds a single info line for the bean's pending change. The key fields are read from the
     * front of the field list up to the first non-key field, the same leading-keys rule that key
     * binding and key generation use.
     */
    private void logAuditInfo(Logger audit, DsContext context, DsBean bean) {
        String auditMsg = "";

        String keyStr = "";

        Iterator fieldIter = bean.m_fields.iterator();
        while(fieldIter.hasNext()) {
            DsField keyField = (DsField) fieldIter.next();
            if (keyField.isKeyField() == false) {
                break;
            }
            keyStr += " " + keyField.getName() + ": " + keyField.getObjectValue().toString();
        }
        // Only the first matching state is logged, checked in the order delete, erase, update,
        // insert.
        if (bean.isDeleted()) {
            auditMsg = "Deleting: " + bean.getClass().getName() + " KeyFields -" + keyStr;
        } else if (bean.isErased()) {
            auditMsg = "Erasing: " + bean.getClass().getName() + " KeyFields -" + keyStr;
        } else if( bean.isUpdated() ) {
            auditMsg = "Updating: " + bean.getClass().getName() + " KeyFields -" + keyStr + " Changes -";
            Iterator fldIter = bean.getFieldIterator();
            while( fldIter.hasNext() ) {
                DsField currFld = (DsField) fldIter.next();
                int dataType   = currFld.getType();
                // Updates list old and new values for every updateOk field, with "null" printed
                // for missing values.
                if( currFld.updateOk() ) {
                    if( currFld.getOldObjectValue() == null ) {
                        auditMsg += " " + currFld.getName() + " -> old: " + "null";
                    }
                    else {
                        auditMsg += currFld.getName() + " -> old: " + currFld.getOldObjectValue().toString();
                    }
                    if( currFld.getObjectValue() == null ) {
                        auditMsg += " new: " + "null";
                    }
                    else {
                        auditMsg += " new: " + currFld.getObjectValue().toString();
                    }
                }
            }
        } else if( bean.isInserted() ) {
            // Insert messages name the context's data bean class instead of the bean's own class.
            auditMsg = "Inserting: " + context.getDataBean().getClass().getName() + "Fields -";

            Iterator fldIter = bean.getFieldIterator();
            while( fldIter.hasNext() ) {
                DsField currFld = (DsField) fldIter.next();

                int dataType = currFld.getType();
                // The field listing stops at the first field whose type is 1, 2 or 3, so fields
                // after it are not logged.
                if (dataType == 3 || dataType == 1 || dataType == 2) {
                    break;
                }
                if( currFld.insertOk() ) {
                    if( currFld.getObjectValue() == null ) {
                        auditMsg += " " + currFld.getName() + ": " + "null";
                    }
                    else {
                        auditMsg += currFld.getName() + ": " + currFld.getObjectValue().toString();
                    }
                }
            }
        }

        audit.info(auditMsg);
    }
    
    /**
     * Wrapper around DataService.setParameter() that optionally allows the call to be logged to a stream
     */
    public void setParameter(DsContext context, DataService srvc, Operation op, 
                          int index, int paramType, Object value, boolean isOutParam) throws DataServicesException {
        // Both branches record the value on the operation, so the debug SQL shows it. Only the
        // second binds it to the service, using the service's subtype for the debug form instead
        // of the print database type.
        if( context.onlyPrintSql() ) {
            op.debugSetParameter( index, value, paramType, context.getPrintSqlDbType() );
        } else {
            op.debugSetParameter( index, value, paramType, srvc.getDataSourceInfo().getSrvcSubType() );
            srvc.setParameter( op, index, paramType, value, isOutParam);
        }
    }
  
  /**
   * Runs the bean's lock operation with its keys and reads the stored timestamp. With
   * compareValues it checks that timestamp against the bean's UpdateDate and throws
   * CMGT_E_CONSISTENCY_CHECK on a mismatch; otherwise it copies the stored timestamp into
   * UpdateDate.
   */
  private void getUpdateDate( DsContext dsContext, DsBean bean, boolean compareValues ) throws DataServicesException {
  Timestamp oldTime, newTime;
  Operation lockOp;
  DsField updateDate;

    oldTime = newTime = null;

    lockOp = bean.getLockOperation();
    ((SqlDataInterface)m_updtSrvc).prepare(dsContext, null, lockOp, false );

    // Starting from 0, the keys bind at indices 1 upward.
    bindPrimaryKeys(dsContext, bean, lockOp, 0 );

    m_updtSrvc.restore(dsContext, lockOp, null);

    // Only the first row's timestamp is used; with no row newTime stays null.
    if( ((SqlDataInterface)m_updtSrvc).nextRow( lockOp ) ) {
      newTime = (Timestamp)((SqlDataInterface)m_updtSrvc).getColumn( lockOp, m_lockDesc );
      ((SqlDataInterface)m_updtSrvc).nextRow(lockOp);
    }

    m_updtSrvc.freeResources( lockOp );

    updateDate = bean.getFieldByName( "UpdateDate" );

    if( compareValues ) {
      if( updateDate != null ) {
        oldTime = updateDate.getDateValue();
      }

      // Both values null passes and equal timestamps pass. A stored time when the bean has none,
      // or two different times, including a null stored time against a set bean time, reaches the
      // throw.
      if( oldTime == null ) {
        if( newTime == null ) {
          return;
        }
      }
      else
        if( oldTime.equals(newTime) ) {
        return;
        }

        // The message arguments are the bean type and the context type.
        String[] args = new String[2];
        args[0] = bean.getType();
        args[1] = dsContext.getType();
      throw new DataServicesException("CMGT_E_CONSISTENCY_CHECK", DsUtil.getRBundle(), args);
    }
    else {
      if( updateDate != null ) {
        updateDate.setDateValue(newTime);
      }
    }
  }
  
    /**
     * Frees a query service that an earlier call left open, for example one held for pagination.
     */
    void release() throws DataServicesException {
        if( m_querySrvc != null ) {
            m_querySrvc.free();
            m_querySrvc = null;
        }
    }

  /**
   * Builds " SET A = ?, B = ?" from the updated fields in field order and returns whether any
   * field was updated. For example, updated fields with columns NAME and STATUS give " SET NAME =
   * ?, STATUS = ?". When all columns are written the operation keeps its own clauses and true is
   * returned.
   */
  private boolean generateSetClauses( UpdateOperation op, DsBean bean ) throws DataServicesException {
  Iterator fldIter;
  DsField field;
  String setClauses = "";
  boolean state = false;

    if( updateAllColumns() ) {
      return true;
    }

    fldIter = bean.getFieldIterator();
    while( fldIter.hasNext() ) {
        field = (DsField)fldIter.next();

        if( field.isUpdated() ) {
            state = true;
            if( setClauses.length() == 0 ) {
                setClauses = " SET ";
            } else {
                setClauses += ", ";
            }

            setClauses += field.getDbColumnName() + " = ?";
        }
    }

    // Set even when empty, so a clause list from a previous update of this operation is replaced.
    op.setSetClauses(setClauses);

    return state;
  }
  
    /**
     * Joins the column names of the leading key fields with ", ".
     */
    private String getExternalKey(DsBean bean, int mapIdx) {
        String keyString = null;
        DsField keyField;
        Iterator fldIter = bean.getFieldIterator();

        while (fldIter.hasNext()) {
            keyField = (DsField) fldIter.next();

            if (!keyField.isKeyField()) {
                break;
            }
            if (keyString.length() > 0) {
                keyString += ", ";
            }
            keyString += keyField.getDbColumnName();
        }

        return keyString;
    }

  /**
   * Turns the context's query tree into a WHERE expression and its sort elements into an ORDER BY
   * clause, then builds the operation string from both.
   */
  private void buildAdhocQuery( SelectOperation op, DsBean bean ) throws DataServicesException {
  String queryExpr = null;
  String orderExpr = null;
  String sqlOp = null;
  int numIntersects = 0, idx = 0;
  DataMap dataMap = null;
  int numDesc = 0;

        DsContext dsContext = bean.getDsContext();
        DsQuery query = (DsQuery) dsContext.getQuery();

        // Generate internal query here and pass into query interface for it to
        // process properly
        if (query != null) {
            // The tree dump goes to System.out, not to the logger.
            if (log.isDebugEnabled())
                query.debugPrint("DsQueryTree: ", System.out);

            // Reset before the walk so that join leaves are inserted at the head of m_adhocParams
            // again.
            m_numAnsiLojParams = 0;
            queryExpr = buildDsQueryExpr(bean, op, query, true);
        }

      if (dsContext.getSortElementCount() > 0) {
            // numIntersects is 0 in this method, so the qualified sort form is always built.
            if ((numIntersects != 0) && !m_querySrvc.supportsIntersect()) {
                orderExpr = buildDsSortExpr(bean, false);
            } else {
                orderExpr = buildDsSortExpr(bean, true);
            }
      }

        op.buildOperationString(dsContext, bean.getConnectInfo(), dsContext.showInactive(), queryExpr, orderExpr );
  }
  
    /**
     * Builds the SQL expression for the given query tree and queues its values for binding.
     */
    private String buildDsQueryExpr(DsBean bean, SelectOperation op, DsQuery query, boolean qualifyNames) throws DataServicesException {
    boolean finalExpr = false;
    String  sqlExpr = null, subSqlExpr = null, colName = null, sqlOp = null, elemName = null, elemParentName = null;
        boolean isNullValue = false;
    String  curNodeOldValue = null;
    int     separatorIdx = 0;
        String subQueryStr = null;
        DsBean subBean = null;
        boolean isAnsiLeftOuterEq = false;
        String correlatedSubQueryKey = null;
    
        // Operators 12 and 13 produce a whole sub-query and return at once; every other operator
        // goes through the tree walk below.
        int operator = query.getOperator();

        // IN / NOT IN sub-query
        if ((operator == 12) || (operator == 13)) {
            elemName = query.getElementName();
                if (elemName == null) {
                    String[] args = new String[2];
                    args[0] = elemName;
                    args[1] = bean.getType();
                    throw new DataServicesException("CMGT_E_INVALID_FIELD_NAME_IN_DSQUERY", DsUtil.getRBundle(), args);
                }

            DsField currFld = bean.getFieldByName( elemName );
                if (currFld == null) {
                    String[] args = new String[2];
                    args[0] = elemName;
                    args[1] = bean.getType();
                    throw new DataServicesException("CMGT_E_QUERY_ELEMENT_NOT_FOUND", DsUtil.getRBundle(), args);
                }
                if (qualifyNames) {
                    sqlExpr = currFld.getQualifiedDbColumn();
                } else {
                    sqlExpr = currFld.getDbColumnName();
                }
          
                // The outer column is kept for the correlated join inside the sub-query.
                correlatedSubQueryKey = sqlExpr;
                subBean = DsManager.getDM().getBean(query.getSubqueryDataObjName());
            if (subBean == null) {
                    throw new DataServicesException("DataServices Error - Invalid DataObject:" + 
        query.getSubqueryDataObjName() + " specified in sub-query");
                }

            if (operator == 12) {
                sqlExpr += " IN (SELECT ";
            } else {
                sqlExpr += " NOT IN (SELECT ";
            }

            // A hint is placed right after "SELECT", before the select list.
            if (query.hasQueryHint()) {
                sqlExpr += query.getQueryHint();
            }

            // The sub-query's leaf values are queued in place, in the order their placeholders
            // appear. Example: " T.OWNER_ID IN (SELECT S.ID FROM S_TABLE S WHERE ... ) ".
            sqlExpr += buildSubQueryExpr(subBean, op, m_querySrvc, query, qualifyNames, correlatedSubQueryKey) + ") ";

          return sqlExpr;
        }

        if (!query.isFinal()) {
            // Sub Tree
            subSqlExpr = buildDsQueryExpr(bean, op, query.getLeft(), qualifyNames);

            if (subSqlExpr != null) {            
                sqlExpr = " (" + subSqlExpr;
            }
        }


        // Maps the operator code to SQL text: 0 and 1 join subtrees, 3 and 4 compare for equality,
        // 5 and 15 for inequality, 6 to 9 compare order, 10 is LIKE, 11 is CONTAINS and 14 is an
        // outer-join equality.
        switch (query.getOperator()) {
        case 0:
                sqlOp = " AND ";
                break;
          
            case 1:
                sqlOp = " OR ";
                break;

            case 2:
                // Operator 2 closes the current group and ends this node.
                sqlExpr += ") ";
                return sqlExpr;

            case 3:
        case 4:
              // if we have multiple values in a query we need to use IN
              if (query.getValueCount() > 1) {
                  sqlOp = " IN (";
                } else {
                    sqlOp = " = ";
                }
                break;

            case 5:
        case 15:
                if (query.getValueCount() > 1) {
                  sqlOp = " NOT IN (";
                } else {
                    sqlOp = " != ";
            }
                break;

            case 6:
                sqlOp = " > ";
                break;

            case 7:
                sqlOp = " >= ";
                break;

            case 8:
                sqlOp = " < ";
                break;

            case 9:
                sqlOp = " <= ";
                break;

            case 10:
                sqlOp = " LIKE ";
                break;

            case 11:
                sqlOp = " CONTAINS";
                break;

            case 14:
                // In ANSI mode the comparison is an ordinary "=", and the leaf is moved into join
                // criteria below; otherwise the "(+)=" outer-join marker is used inline.
                if (bean.getConnectInfo().useAnsiLOJ()) {
                        isAnsiLeftOuterEq = true;
                        sqlOp = " = ";
                } else {
                    sqlOp = " (+)= ";
            }
                break;
          
            default:
                break;
        }

        if (!query.isFinal()) {
            // non-final, sub tree
            subSqlExpr = buildDsQueryExpr(bean, op, query.getRight(), qualifyNames);
            // If the left side is empty the right side stands alone, and if the right side is
            // empty the left group is just closed. Example: leaves " (A = ?)" and " (B = ?)" under
            // AND give " ( (A = ?) AND  (B = ?)) ".
            if (subSqlExpr != null) {
                if (sqlExpr == null) {
                    sqlExpr = subSqlExpr;
                } else {
                    sqlExpr += sqlOp + subSqlExpr + ") ";
                }
            } else {
                if (sqlExpr != null) {
                    sqlExpr += ") ";
                }
            }
            return sqlExpr;
        }

        // final, process query info
        elemName = query.getElementName();

        // A leaf without an element name is a malformed tree; the dump of the tree becomes the
        // message of an unchecked exception.
        if( elemName == null ) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            query.debugPrint("SqlDataObject, null elemName, ", new PrintStream(buffer));
            throw new RuntimeException(buffer.toString());
        }
        DsField currFld = bean.getFieldByName( elemName );
        if (currFld == null) {
            String[] args = new String[2];
            args[0] = elemName;
            args[1] = bean.getType();
            throw new DataServicesException("CMGT_E_QUERY_ELEMENT_NOT_FOUND", DsUtil.getRBundle(), args);
        }
        if (qualifyNames) {
            colName = currFld.getQualifiedDbColumn();
        } else {
            colName = currFld.getDbColumnName();
        }

        // Every leaf is wrapped in its own parentheses so it can be joined safely with AND or OR.
        sqlExpr = " (";

        // a null value in the condition becomes an IS NULL / IS NOT NULL check
        // that is OR-ed with the remaining values
        if (query.hasNullValue()) {
            // A null value becomes IS NULL for the equality operators and IS NOT NULL for the
            // inequality ones; any other operator rejects null.
            if ((query.getOperator() == 3) || (query.getOperator() == 4)) {
                sqlExpr += colName + " IS NULL " + ") ";
            } else if ((query.getOperator() == 5) || (query.getOperator() == 15)) {
                sqlExpr += colName + " IS NOT NULL " + ") ";
            } else {
                String[] args = new String[1];
                args[0] = elemName;
                throw new DataServicesException("CMGT_E_INVALID_USE_OF_NULL", DsUtil.getRBundle(), args);
            }

            // if this is only nullValue we can return now !
            if (query.getValueCount() == 0) {
                return sqlExpr;
            } else {
                // Opens an OR group for the remaining values. With one more value the leaf ends up
                // as " ( (COL IS NULL )  OR  (COL = ?)) ".
                sqlExpr = " (" + sqlExpr + " OR " + " (";
            }
        }
        
      // use function for case insensitive dsquery on string values
      if ((query.getOperator() == 4) || (query.getOperator() == 15)) {
          // The function prefix from the service wraps the column for case-insensitive matching;
          // the appended ") " closes the call the prefix opens.
          if ((currFld.getType() == DsDataType.STRING) && !m_querySrvc.getFunction(0).equals("")) {
                sqlExpr += m_querySrvc.getFunction(0) + colName + ") ";
            } else {
                sqlExpr += colName;
        }
            }
            else
                sqlExpr += colName;

        // Example with three values and operator 3: " (COL IN ( ?, ?, ?) ) ".
        if (query.getValueCount() > 1) {
            sqlExpr += sqlOp + " ?";
            for(int idx=1; idx<query.getValueCount(); idx++) {
                sqlExpr += ", ?";
            }
            sqlExpr += ") ) ";
            } else {
                // CONTAINS is moved in front of the column, giving " CONTAINS (COL, ?)>0 ".
                if ((query.getDataType() == DsDataType.STRING) && (query.getOperator() == 11)) {
                    sqlExpr = sqlOp + sqlExpr + ", ?)>0 ";
                } else {
                    // in the case where the dsquery data type is string for an
                    // integer column the wildcard character can not be used with =, need LIKE
          if ((query.getDataType() == DsDataType.STRING) && query.usesWildCard() ) {
                        sqlOp = " LIKE ";
          }
                    sqlExpr += sqlOp + "?)";
                }
        }

        // Closes the OR group opened for the null value.
        if (query.hasNullValue()) {
                sqlExpr += ") ";
      }

        // DBTable_obj1.column = DBTable_obj2.Name(+) 
        if (isAnsiLeftOuterEq) {
            // The join expression goes into the operation's join criteria and null is returned, so
            // the parent node leaves it out of the WHERE text. Its query is queued at the join
            // position. An update has no operation, so literal text is returned instead.
            if (op != null) {
                op.addJoinCriteria(bean.getDbObjectName(), sqlExpr);
                m_adhocParams.add(m_numAnsiLojParams++, query);
                sqlExpr = null;
            } else {
                sqlExpr = "LEFT OUTER JOIN not supported for DsUpdate";
            }
        } else {
            // Ordinary leaves go to the end of the queue, in the order their placeholders appear.
            m_adhocParams.add( query );
        }

      return sqlExpr;
  }

    /**
     * Takes query argument and returns the select list, FROM and WHERE clause of a sub-Query.
     */
    private String buildSubQueryExpr(DsBean bean, SelectOperation op, DataService srvc,
                                     DsQuery query, boolean qualifyNames, String correlatedSubQueryKey) throws DataServicesException {
    IDsMetaField meta = null;
        KeySpec key = null;
    String returnElement = null, subqueryStr = null;


        // Set here and again at the end so that function lookups in the nested leaves run on the
        // caller's service.
        m_querySrvc = srvc;
        returnElement = query.getReturnElement();
        if (returnElement != null) {
            // An unknown return element produces marker text in place of an exception, and that
            // text becomes part of the SQL.
            meta = bean.getMetaField(returnElement);
            if (meta == null) {
                return " Bad Subquery - return element not found ";
            }
            if (qualifyNames) {
                returnElement = meta.getQualifiedDbColumn();
            } else {
                returnElement = meta.getDbColumnName();
            }
        } else {
            // default, return the primary key !
            meta = (IDsMetaField)DsBean.getMetadataList().elementAt(1);
            if (!meta.isKeyField()) {
                return " Bad Subquery - No Key Found ";
            }
            if (qualifyNames) {
                returnElement = meta.getQualifiedDbColumn();
            } else {
                returnElement = meta.getDbColumnName();
            }
        }
          
        // The alias follows the table name only when names are qualified.
        subqueryStr = returnElement + " FROM " + bean.getDbObjectName();
        if (qualifyNames) {
            if (bean.getDbAliasName() != null) {
                subqueryStr += " " + bean.getDbAliasName();
            }
          }
        subqueryStr += " WHERE ";

        // Unless inactive rows are wanted, the sub-query keeps only rows with ACTIVE_FLAG 'Y'.
        if (!query.showInactive()) {
            if (qualifyNames) {
                if (bean.getDbAliasName() != null) {
                  subqueryStr += bean.getDbAliasName() + '.';
                } else {
                    subqueryStr += bean.getDbObjectName() + '.';
          }
            }
            subqueryStr += "ACTIVE_FLAG = 'Y' AND ";
        }

    if (DsManager.getDM().needCorrelatedSubQueries()) {
      // join the sub-query's return column to the outer query's column
      String correlatedSQ = returnElement + "=" + correlatedSubQueryKey;
            subqueryStr += correlatedSQ + " AND ";
    }

    // Only the left subtree forms the sub-query's condition; this node's own element was used for
    // the outer column.
    subqueryStr += buildDsQueryExpr(bean, op, query.getLeft(), qualifyNames);

        m_querySrvc = srvc;
        return subqueryStr;
  }
  
    /**
     * Builds " ORDER BY" from the context's sort elements, each followed by ASC or DESC. Example:
     * NAME ascending, then CREATED descending, gives " ORDER BY NAME ASC, CREATED DESC".
     */
    private String buildDsSortExpr(DsBean bean, boolean qualifyNames) throws DataServicesException {
        DsSortElement sortElem;
        DsField field;
        String   orderExpr = " ORDER BY ";

      DsContext dsContext = bean.getDsContext();
      for (int idx = 0; idx < dsContext.getSortElementCount(); idx++) {
          sortElem = dsContext.getSortElementAt(idx);

          // Null entries are skipped; an entry with no field name raises
          // CMGT_E_SORT_FIELD_CANNOT_BE_NULL.
          if (sortElem == null) {
            continue;
          }

          if (sortElem.getSortBy() == null) {
                String[] args = new String[2];
                args[0] = sortElem.getSortBy();
                args[1] = bean.getType();
                throw new DataServicesException("CMGT_E_SORT_FIELD_CANNOT_BE_NULL", DsUtil.getRBundle(), args);
          }
          field = bean.getFieldByName(sortElem.getSortBy());
          if (field == null) {
              String[] args = new String[2];
              args[0] = sortElem.getSortBy();
              args[1] = bean.getType();
              throw new DataServicesException("CMGT_E_QUERY_ELEMENT_NOT_FOUND", DsUtil.getRBundle(), args);
          }

          if (qualifyNames) {
              orderExpr += field.getQualifiedDbColumn();
          } else {
              orderExpr += field.getDbColumnName();
          }

          if (sortElem.isAscending()) {
                orderExpr += " ASC, ";
          } else {
                orderExpr += " DESC, ";
          }
      }

        // The bean's own sort string follows the trailing ", " left by the last element; without
        // it those two characters are cut off.
        if (bean.getSortByStr() != null) {
            return orderExpr + bean.getSortByStr();
        } else {
            return orderExpr.substring(0, orderExpr.length() - 2) ;
    }
  }
  
  /**
   * Drains m_adhocParams in queue order and binds each value from paramIdx upward, then returns
   * the next free index. When the data manager converts query strings, a string value is parsed or
   * encrypted according to the column's metadata type before it is bound.
   */
  private int bindAdhocQueryParams( DsBean bean, Operation op, int paramIdx ) throws DataServicesException {
    DsField field = null;
    int     dataType = 9;
    int numParams = 0, idx = 0, valIdx = 0;
    IDsMetaField metaField = null;
    String strVal = null;
    Double dblVal = null;
    Long longVal = null;
    BigDecimal bdVal = null;
    DsQuery query = null;
        DsContext context = bean.getDsContext();

        numParams = m_adhocParams.size();
        // Counts down from a snapshot of the size, removing from the head each time, so the queue
        // ends empty.
        while (numParams-- > 0) {
            query = (DsQuery)m_adhocParams.remove( 0 );
            if (bean.isLocalized() && (query.getElementName() != null) && (query.getElementName().compareTo(LOCALE) == 0)) {
        // A Locale leaf on a localized bean re-binds indices 1 to the number of locale joins, the
        // same slots bindLocale filled, with this leaf's first value; the leaf's values are then
        // bound as usual below.
        for(idx=1; idx<=bean.getNumLocaleJoins(); idx++) {
                    setParameter(context, m_querySrvc, op, idx, 9, query.getValueAt(0), IN_PARAM);
        }
            }
          
        for (valIdx = 0; valIdx < query.getValueCount(); valIdx++) {
        // Conversion applies only to string values and only when the data manager asks for it;
        // every other value is bound unchanged at the end of the loop.
        if ( ( (query.getDataType() == DsDataType.STRING)
                        && DsManager.getDM().convertDsQueryStrings())) {
          field = bean.getFieldByName( query.getElementName() );

          if (field != null) {
            metaField = field.getMetadata();
          }

          // Without metadata the type stays 9; the case for 9 then breaks out, and the string is
          // bound unchanged below.
          dataType = 9;

          if (metaField != null) {
            dataType = metaField.getDataType();
          }

          try {
          switch( dataType ) {
              case 9:
                if( metaField != null ) {
                  // Encrypted columns get the query string passed through the data manager's
                  // one-way or two-way encryption, and that result is bound instead of the plain
                  // text.
                  if( metaField.isOneWayEncrypted() ) {
                      strVal = new String(DsManager.getDM().encryptOneWay((String) query.getValueAt(valIdx)));
                            setParameter( context, m_querySrvc, op, paramIdx++, dataType, strVal, IN_PARAM);
                      // continue skips the plain bind at the end of the loop, so each value is
                      // bound once.
                      continue;
                  }
                  else if( metaField.isTwoWayEncrypted() ) {
                      strVal = new String(DsManager.getDM().encryptTwoWay((String) query.getValueAt(valIdx)));
                            setParameter( context, m_querySrvc, op, paramIdx++, dataType, strVal, IN_PARAM);
                      continue;
                  }
                }
                break;
              // The string is parsed as a Long; if the data manager asks for it, a warning and a
              // stack trace are written first.
              case 8:
                      if (DsManager.getDM().dumpStackOnStringConvert()) {
                          String warnString = "Converted String to Long for DsQuery Parameter: " + 
                                            query.getElementName() + " at index: " + Integer.toString(paramIdx);
                          log.warn(warnString);
                          Throwable thrw = new Throwable(warnString);
                          if( thrw != null ) {
              thrw.printStackTrace();
            }
                      }
                      longVal = new Long( (String) query.getValueAt(valIdx));
                        setParameter( context, m_querySrvc, op, paramIdx++, dataType, longVal, IN_PARAM);
                      continue;
              case 7:
                      if (DsManager.getDM().dumpStackOnStringConvert()) {
                          String warnString = "Converted String to Double for DsQuery Parameter: " + 
                                            query.getElementName() + " at index: " + Integer.toString(paramIdx);
                          log.warn(warnString);
                          Throwable thrw = new Throwable(warnString);
                          if( thrw != null ) {
              thrw.printStackTrace();
            }
                      }
                      dblVal = new Double( (String) query.getValueAt(valIdx));
                        setParameter( context, m_querySrvc, op, paramIdx++, dataType, dblVal, IN_PARAM);
                      continue;
              case 6:
                      if (DsManager.getDM().dumpStackOnStringConvert()) {
                          String warnString = "Converted String to BigDecimal for DsQuery Parameter: " + 
                                            query.getElementName() + " at index: " + Integer.toString(paramIdx);
                          log.warn(warnString);
                          Throwable thrw = new Throwable(warnString);
                          if( thrw != null ) {
              thrw.printStackTrace();
            }
                      }
                      bdVal = new BigDecimal( (String) query.getValueAt(valIdx) );
                        setParameter( context, m_querySrvc, op, paramIdx++, dataType, bdVal, IN_PARAM);
                      continue;
          }
          } catch (java.lang.NumberFormatException numEx) {
            log.error("Error converting String to numeric for DsQuery Parameter: " + 
                      query.getElementName() + " at index: " + Integer.toString(paramIdx) );
            throw new DataServicesException( numEx );
          }
        }
          
        // Plain path: the value is bound with the data type recorded in the query.
        setParameter( context, m_querySrvc, op, paramIdx++, query.getDataType(), query.getValueAt(valIdx), IN_PARAM);
        }
      }

    return paramIdx;
  }
  
    /**
     * Binds the fields of a bean as parameters, starting at paramIdx. For a stored procedure each
     * field's parameter type decides whether it is bound as input, registered as output or
     * skipped; for other operations every field with a value is bound as input.
     */
    private void bindQueryParameters(DsBean bean, Operation op, int paramIdx) throws DataServicesException {
        DsField field;
        Iterator fldIter;

        if (bean == null) {
            return;
        }

        // A stored procedure that returns a result set on an Oracle connection gets an extra
        // output parameter of type 13 before the fields.
        if (op.isSQLStoredProcOperation() && bean.getConnectInfo().isOracle() && op.usesResultSet()) {
            setParameter(bean.getDsContext(), m_querySrvc, op, paramIdx++, 
                    13, null, OUT_PARAM);
    }

        fldIter = bean.getFieldIterator();
        while (fldIter.hasNext()) {
            field = (DsField) fldIter.next();

            // A field with no value is bound only as an output parameter, when its parameter type
            // is 2 or the service subtype is 2; otherwise it is skipped and takes no index.
            if ((field == null) || field.isDefaultValue() || field.getObjectValue() == null) {
                if (op.isSQLStoredProcOperation() && ((field.getParameterType() == 2) || (bean.getConnectInfo().getSrvcSubType() == 2))) {
            setParameter(bean.getDsContext(), m_querySrvc, op, paramIdx++,
                        field.getType(), null, OUT_PARAM);
                    }
            }
            else {
                // Parameter type 1 binds the value and type 2 registers an output; a field with
                // any other parameter type takes no index.
                if (op.isSQLStoredProcOperation()) {
                    if (field.getParameterType() == 1) {
                        setParameter(bean.getDsContext(), m_querySrvc, op, paramIdx++,
                                field.getType(), field.getObjectValue(), IN_PARAM);
                    } else {
                        if (field.getParameterType() == 2) {
                setParameter(bean.getDsContext(), m_querySrvc, op, paramIdx++,
                        field.getType(), null, OUT_PARAM);
            }
                    }
                } else {
                    setParameter(bean.getDsContext(), m_querySrvc, op, paramIdx++,
                            field.getType(), field.getObjectValue(), IN_PARAM);
        }
      }
    }
  }

    /**
     * Walks the leading key fields, taking missing values from the parent bean. For plain SQL it
     * joins "COL = ?" terms with AND, for example "T.ID = ? AND T.SEQ = ?". It returns null when
     * no key field has a value or the operation is a stored procedure.
     */
    private String buildKeyParameters(boolean isStoredProc, HashMap joinKeyPairs, DsBean bean)
                                        throws DataServicesException {
    DsField keyField = null;
    boolean  keyFound = false;
    Iterator fieldIter;
    Object   localValue = null;
    String paramStr = null;
    
        if( bean == null ) {
            return null;
        }

        fieldIter = bean.getFieldIterator();
        while( fieldIter.hasNext() ) {
          keyField = (DsField)fieldIter.next();

            // Key fields come first in the field order, so the first non-key field ends the scan.
            if( !keyField.isKeyField() ) {
            break;
          }

        localValue = keyField.getObjectValue();

          // If we don't have a key value yet, we will get
          // the value of the key from the parent object
        if (localValue == null) {
            bean.getValueFromParent(keyField.getName(), keyField);
            localValue = keyField.getObjectValue();
        }

        if( (keyField != null) && localValue != null ) {
            if (!isStoredProc) {
                if (paramStr == null) {
                    paramStr = keyField.getQualifiedDbColumn() + " = ?";
                } else {
                    paramStr += " AND " + keyField.getQualifiedDbColumn() + " = ?";
                }
            }
          keyFound = true;
        }
      }                         // end of while

        return paramStr;
  }
  
    /**
     * Binds key fields on the query service from paramIdx: the leading key fields, or every field
     * for a stored procedure. Parameter type 2 registers an output. It returns whether any field
     * was visited.
     */
    private boolean bindKeyParameters(DsContext context, Operation op, HashMap joinKeyPairs, DsBean bean, int paramIdx)
                                        throws DataServicesException {
    DsField currField;
    Object   localValue = null;
    boolean  keyFound = false;
    int idx = 0;
    String   parentJoinKeyName = null;

        if( bean == null ) {
            return false;
        }

        Iterator fldIter = bean.getFieldIterator();

      while( fldIter.hasNext() ) {
        currField = (DsField)fldIter.next();

            if( !currField.isKeyField() && !op.isSQLStoredProcOperation()) {
          break;
        }

        keyFound = true;

        if( currField.getParameterType() == 2 ) {
            setParameter( context, m_querySrvc, op, paramIdx++, currField.getType(), null, OUT_PARAM);
        }
        else {
        localValue = currField.getObjectValue();

        // The Locale key goes to indices 1 to the number of locale joins instead of the next
        // index, and paramIdx does not advance for it.
        if( bean.isLocalized() && (currField.getName().compareTo(LOCALE) == 0) ) {
            for(idx=1; idx<=bean.getNumLocaleJoins(); idx++) {
                setParameter(context, m_querySrvc, op, idx, currField.getType(), 
                        currField.getObjectValue(), IN_PARAM);
            }
          } else {
            setParameter( context, m_querySrvc, op, paramIdx++, currField.getType(), 
                       currField.getObjectValue(), IN_PARAM);
          }
        }
      }                         // end of while

    return keyFound;
  }
  
  /**
   * Binds the locale string once per locale join, from paramIdx upward, and returns the next free
   * index. Example: two joins starting at 1 bind indices 1 and 2 and return 3. The bean's Locale
   * field supplies the string, or else the context's locale. A bean that is not localized binds
   * nothing and returns paramIdx unchanged.
   */
  private int bindLocale( DsContext context, Operation op, DsBean bean, int paramIdx ) throws DataServicesException {
    String boundLocale = null;
    DsField localeField = null;
    int    idx = 0;

      if( !bean.isLocalized() ) {
          return paramIdx;
      }

    if( bean != null ) {
        localeField = bean.getFieldByName( LOCALE );
      if( localeField != null ) {
          boundLocale = localeField.getStringValue();
      }
    }

    if( boundLocale == null ) {
        boundLocale = context.getLocaleString();
    }

    for (idx = 0; idx < bean.getNumLocaleJoins(); idx++) {
        setParameter(context, m_querySrvc, op, paramIdx++, 9, boundLocale, IN_PARAM);
    }

    return paramIdx;
  }

  /**
   * Reads rows into new beans, adds each readable one to the list and enforces the result limits.
   * When paginated it moves full pages into cache entries. A normal call stops after the first
   * full page. A call made while restoring to the cache keeps reading until the rows run out and
   * stores every page.
   */
  void processListResults( DsListBean list, DsBean bean, Operation op ) throws DataServicesException {
  boolean repeats = false;
  int numDesc = 0;
  int pageResultCount = 0, totalResultCount = 0;
    DsContext  dsContext = list.getDsContext();
    Object newValue = null;
    ResultCacheEntry rsCacheEntry = null;

    int        maxResults = dsContext.getMaxResults();
    int        maxPaginatedResults = dsContext.getMaxPaginatedResults();
    int        numPerPage = dsContext.getNumPerPage();
    boolean    parentChanged = false, keyFound = true, foundRow = true;
    boolean    isPaginated = false;

    list.setMoreResults( false );

    // repeats is true, so the no-data branch at the end is not taken for lists; an empty result
    // goes on to the statistics.
    repeats = true;

    // A page size of -1 means no pagination; any other value turns it on.
    if( numPerPage > -1 ) {
      isPaginated = true;
    }

        if (dsContext.isRestoreToCache()) {
            // foundRow always remains TRUE, we let the logic below fall through
            // to the section where we populate the next cache entry.
            rsCacheEntry = dsContext.getCacheEntry(false);
            // No nextRow is called here, so the loop first reads the row the cursor is on now. The
            // count is preset so that the limit checks continue past the first page.
            totalResultCount = numPerPage + 1;
        } else {
            foundRow = ((SqlDataInterface)m_querySrvc).nextRow( op );
        }

      DsBean newBean = null;
      try {
          // One spare bean is created ahead; it is reused when a row fails the read check and
          // replaced only after it is added.
          newBean = (DsBean)list.getBeanClass().newInstance();
      } catch( Exception ex ) {
          throw new DataServicesException("Restore Error - Unable to instantiate bean: " +
                                          list.getBeanClass().getName() );
      }

      while( foundRow ) {
        SQLStat.inc(2);
      
	pageResultCount++;
        totalResultCount++;


	// do not nextRow after processing the final row so that setMoreResults works
          if( isPaginated ) {
              // -1 turns a limit off. Example: with maxResults 100 the 101st row sets moreResults
              // and leaves the loop without being processed.
              if( maxPaginatedResults > -1 ) {
                  if( totalResultCount > maxPaginatedResults ) {
                      list.setMoreResults( true );
                      break;
                  }
              }
          } else {
            if( maxResults > -1 ) {
                if( totalResultCount > maxResults ) {
              list.setMoreResults(true);
              break;
            }
          }
        }

          // for results that create a list of beans, once
          // numPerPage rows have been processed, either create
          // a new cache file of add to the cache file

            if( isPaginated && (pageResultCount > numPerPage) ) {
                if( !dsContext.isRestoreToCache() ) {
              // A normal call opens a new cache entry here; while restoring to the cache, the
              // entry fetched at the start is used.
              rsCacheEntry = dsContext.getCacheEntry(true);
            }
            rsCacheEntry.addCacheFile(list);

                if( !dsContext.isRestoreToCache() ) {
              // After the first page is stored, the data manager is asked to restore the rest to
              // the cache; this call then marks more results, records the first-page statistics
              // and returns.
              DsManager.getDM().restoreToCache(dsContext);

              list.setMoreResults(true);
              DsManager.getDM().updateQueryFirstPageStats( list.getType(),
                                                           m_startTime,
                                                           pageResultCount, 
                                                           op.getSqlString() );
              pageResultCount = 1;  // start count over
              return;               // break out when restoring 1st cache file
            } else {
              pageResultCount = 1; // start count over
              // While restoring to the cache, the stored page is removed from the list and
              // counting starts again with the current row.
              list.getVector().clear(); // clear vector
            }
        }

          processResultRow(newBean, op, 0);
            // When the check fails, the counts are undone and the same bean is reused for the next
            // row.
            if( !checkReadAccess( dsContext, newBean ) ) {
                pageResultCount--;
                totalResultCount--;
            } else {
                list.addBean( newBean );
                try {
                    newBean = (DsBean)list.getBeanClass().newInstance();
                } catch( Exception ex ) {
                    throw new DataServicesException("Restore Error - Unable to instantiate bean: " +
                                                    list.getBeanClass().getName() );
                }
            }

          foundRow = ((SqlDataInterface)m_querySrvc).nextRow( op );
      }

        // Once the rows run out, the remaining rows form the last cache file, the entry is marked
        // complete, and the pagination flag is cleared so the service is freed here.
        if (dsContext.isRestoreToCache()) {
            if (pageResultCount > 0) {
                rsCacheEntry.addCacheFile(list);
            }
            rsCacheEntry.setPopulationComplete();
            m_querySrvc.setInUseByPagination( false );
            m_querySrvc.freeResources( op );
            m_querySrvc.free();
            m_querySrvc = null;

            DsManager.getDM().updateQueryTotalStats( list.getType(), m_startTime, totalResultCount );
        } else if (totalResultCount == 0 && 
          !repeats &&
          !op.isSQLStoredProcOperation()) {
        throw new NoDataFoundException( DsUtil.getRBundle().getString( "CMGT_E_NO_DATA_FOUND" ) );
      }
     else {
            // With alwaysPaginate even a short, complete result is stored as a single cache entry.
            if (dsContext.alwaysPaginate() ) {
                rsCacheEntry = dsContext.getCacheEntry(true);
                rsCacheEntry.addCacheFile(list);
                rsCacheEntry.setPopulationComplete();
            }
        DsManager.getDM().updateQueryFirstPageStats( list.getType(), m_startTime,
                                                         pageResultCount, op.getSqlString() );
        DsManager.getDM().updateQueryTotalStats( list.getType(), m_startTime, totalResultCount );
    }
  }  
  
    /**
     * Reads every row into the same bean, so with several rows the bean ends with the columns of
     * the last one. A result with no readable row raises NoDataFoundException unless the operation
     * is a stored procedure; the statistics are then not updated.
     */
    void processBeanResult(DsBean bean, Operation op) throws DataServicesException {
    boolean  repeats = false;
    int      numDesc = 0;
    int      pageResultCount = 0, totalResultCount = 0;
      DsContext   dsContext = bean.getDsContext();
      Object   newValue = null;
      ResultCacheEntry rsCacheEntry = null;

      int maxResults = dsContext.getMaxResults();
      int maxPaginatedResults = dsContext.getMaxPaginatedResults();
      int numPerPage = dsContext.getNumPerPage();
      boolean parentChanged = false, keyFound = true, foundRow = true;
      boolean isPaginated = false;

      foundRow = ((SqlDataInterface)m_querySrvc).nextRow( op );

      while( foundRow ) {
        SQLStat.inc(2);
      
        pageResultCount++;
        totalResultCount++;
        processResultRow(bean, op, 0);
          if( !checkReadAccess( dsContext, bean ) ) {
              // Restore access check failed. So we decrement
              // the result counts here.
              pageResultCount--;
              totalResultCount--;
          }
          foundRow = ((SqlDataInterface)m_querySrvc).nextRow( op );
      }

      if (totalResultCount == 0 && 
          !repeats &&
          !op.isSQLStoredProcOperation()) {
        throw new NoDataFoundException( DsUtil.getRBundle().getString( "CMGT_E_NO_DATA_FOUND" ) );
      }

            DsManager.getDM().updateQueryFirstPageStats(bean.getType(), m_startTime, pageResultCount, op.getSqlString() );
      DsManager.getDM().updateQueryTotalStats( bean.getType(), m_startTime, totalResultCount );
  }
  
    /**
     * Reads one column per field from the current row, skipping transient fields and input-only
     * procedure parameters, and then reads each child bean from the same row.
     */
    void processResultRow(DsBean bean, Operation op, int colIdx) throws DataServicesException {
    Object newValue = null;

        Iterator fldIter = bean.getFieldIterator();
        while (fldIter.hasNext()) {
            DsField currFld = (DsField)fldIter.next();

            // The second test never changes the outcome: the field is skipped exactly when its
            // parameter type is 1.
            if (currFld.isTransient() || ((currFld.getParameterType() == 1) && currFld.getParameterType() != 2)) {
                continue;
            } else {
                ((JDBCService)m_querySrvc).getColumn( op, currFld, colIdx );
          }
        }

        Iterator childIter = bean.getChildIterator();
        while( childIter.hasNext() ) {
            DsBean child = (DsBean)childIter.next();
            // Children read from the same row and receive the same colIdx, so child fields come
            // from the same result row as the parent's.
            processResultRow( child, op, colIdx );
      }
  }
  
    /**
     * Fills each leading key field marked as generated that is still null, using the data
     * manager's generator with the field's table, column and generator. A service is borrowed when
     * none is set, and freed at the end, unless print-only mode targets a database type other than
     * 0.
     */
    void generateKeys(DsContext dsContext, DsBean bean) throws DataServicesException {
    boolean        newService = false;
      Object         value = null;
      DsField        keyField = null;

        if (m_updtSrvc == null && (!dsContext.onlyPrintSql() || dsContext.getPrintSqlDbType() == 0)) {
            m_updtSrvc = bean.getConnectInfo().getUpdtSrvc( dsContext);
        newService = true;
      }

        Iterator keyIter = bean.getFieldIterator();

      while(keyIter.hasNext()) {
          keyField = (DsField)keyIter.next();

            if (!keyField.isKeyField()) {
          break;
        }

            // A value already present is kept, so a caller-supplied key is never replaced.
            if (!keyField.isGeneratedKey() || !keyField.isNull()) {
                continue;
            }

            // In print-only mode without a borrowed service, the generator receives a null
            // service.
            value = DsManager.getDM().generateKey(dsContext, keyField.getDbTableName(), keyField.getDbColumnName(), keyField.getKeyGenerator(), m_updtSrvc);
            keyField.setObjectValue( value );
      }                         // end of while

      if( newService ) {
          m_updtSrvc.free();
        m_updtSrvc = null;
      }
  }

  /**
   * Walks the parent and child join column lists in step. For every child field that exists it
   * copies the parent's value into it, and it returns how many were copied. Example: parent [ID]
   * with child [PARENT_ID] copies one value and returns 1.
   */
  private int getExternalKeyValues(DsContext context, DsBean bean) throws DataServicesException {
    DsMetaJoin joinInfo = null;
    int keysFound = 0;
    Iterator childJoinIter, parentJoinIter;
    DsField childJoinField;
        String parentJoinFieldName = null;

      joinInfo = bean.getJoinInfo();
      childJoinField = null;

        parentJoinIter = joinInfo.getParentColumns();
        childJoinIter = joinInfo.getChildColumns();
        while (parentJoinIter.hasNext()) {
            parentJoinFieldName = (String) parentJoinIter.next();
            // The child iterator advances together with the parent's, so the lists pair by
            // position.
            childJoinField = bean.getFieldByName((String)childJoinIter.next() );

            if( childJoinField != null ) {
                bean.getValueFromParent( parentJoinFieldName, childJoinField );
                keysFound++;
            }
        }

      return keysFound;
  }

    /**
     * Binds the old values of the leading key fields at paramIdx + 1 upward, so a key changed in
     * this update still matches the stored row. Example: after three SET values the keys bind at 4
     * and 5.
     */
    private void bindPrimaryKeys(DsContext dsContext, DsBean bean, Operation op, int paramIdx) throws DataServicesException {
        DsField keyField;
        Iterator keyIter = bean.getFieldIterator();

       while( keyIter.hasNext() ) {
           keyField = (DsField)keyIter.next();
           if( !keyField.isKeyField() ) {
           break;
         }

            setParameter(dsContext, m_updtSrvc, op, ++paramIdx, keyField.getType(), keyField.getOldObjectValue(), IN_PARAM);
       }
  }
  
    /**
     * Runs a DsUpdate as one statement in its own transaction. It takes a new update service,
     * builds and prepares the statement, binds the SET values and then the WHERE values, executes
     * it, writes the audit line and commits. On failure it rolls back and frees the service and
     * clears both service fields.
     */
    void persistDsUpdate(DsBean bean, DsUpdate dsUpdt) throws DataServicesException {
        int paramIdx = 1;
        Operation op = null;

        m_updtSrvc = bean.getConnectInfo().getUpdtSrvc( bean.getDsContext());
      try {
        // Building the WHERE text may look up a function on m_querySrvc for case-insensitive
        // operators, so that field must point at a service first.
        m_querySrvc = m_updtSrvc;
        op = buildDsUpdateOp(bean, dsUpdt);

        ((SqlDataInterface)m_updtSrvc).prepare(bean.getDsContext(), null, op, false );

        // Now we need to bind any parameters for set call or paramater call
        paramIdx = bindDsUpdateParams(bean.getDsContext(), op, paramIdx, dsUpdt.getFieldIterator() );

        m_querySrvc = m_updtSrvc;
        // The WHERE values take the indices after the SET values.
        bindAdhocQueryParams( bean, op, paramIdx );
        // Cleared so that later calls such as release() do not act on the update service through
        // the query field.
        m_querySrvc = null;

            m_updtSrvc.persist(bean.getDsContext(), op);

        Logger audit = LogManager.getLogger(bean.getClass());
        if (audit.isInfoEnabled()) {
            audit.info("DsUpdate request: " + op.getDebugSql());
        }
      } catch( DataServicesException ex ) {
          m_updtSrvc.rollback();
          m_updtSrvc.free();
        m_updtSrvc = null;
        m_querySrvc = null;

        throw ex;
      }

      m_updtSrvc.freeResources( op );
      m_updtSrvc.commit();
      m_updtSrvc.free();
      m_updtSrvc = null;
  }
  
    /**
     * Builds the statement text only; the queued WHERE values are discarded because nothing is
     * bound, and would otherwise be picked up by the next bindAdhocQueryParams.
     */
    String getDsUpdateSql( DsBean bean, DsUpdate dsUpdt ) throws DataServicesException {
      Operation op = null;

      op = buildDsUpdateOp( bean, dsUpdt );
      m_adhocParams.clear();
      return op.getOperationString();
  }
  
    /**
     * Operation code 2 sets ACTIVE_FLAG to 'N', code 3 deletes, and any other code updates with
     * the SET list. The WHERE clause is built with qualified names and no operation, so no value
     * goes into join criteria. Example: "DELETE FROM T WHERE  (T.ID = ?)".
     */
    private Operation buildDsUpdateOp(DsBean bean, DsUpdate dsUpdt) throws DataServicesException {
        Operation op = null;
        String objName = bean.getDbObjectName();

        String updtStr;
        switch( dsUpdt.getOperation() ) {
        case 2:
                updtStr = "UPDATE " + objName + " SET ACTIVE_FLAG = 'N' ";
                break;

        case 3:
                updtStr = "DELETE FROM " + objName;
                break;

        default:
                updtStr = "UPDATE " + objName + buildDsUpdateSets(bean, dsUpdt.getFieldIterator() );
                break;
        }

        updtStr += " WHERE " + buildDsQueryExpr(bean, null, (DsQuery) dsUpdt.getDsQuery(), true);

        op = new Operation(updtStr, null);

        return op;
  }
  
    /**
     * Writes each update field as a literal assignment, with the value inline for types 4 and 6 to
     * 9, NULL for a null value and " ?" for other types. Operators 1 to 4 apply +, -, * or / to
     * the current column value. Example: column CNT, operator 1, value 5 gives "  SET CNT = CNT +
     * 5 ".
     */
    private String buildDsUpdateSets(DsBean bean, Iterator fieldIter) throws DataServicesException {
        DsUpdateField field;
        IDsMetaField meta;
        String updtStr = " ", valueStr;
        Object value;

        if (fieldIter == null) {
            return updtStr;
        }
      
        while( fieldIter.hasNext() ) {
            // Get the next update set information...
            field = (DsUpdateField)fieldIter.next();

            meta = bean.getMetaField( field.getElementName() );
            // An unknown element name raises CMGT_E_QUERY_ELEMENT_NOT_FOUND before any SQL runs.
            if (meta == null) {
                String[] args = new String[2];
                args[0] = field.getElementName();
                args[1] = bean.getType();
                throw new DataServicesException("CMGT_E_QUERY_ELEMENT_NOT_FOUND",DsUtil.getRBundle(), args);
            }

            // " SET " is added only once, before the first field.
            if( updtStr.equals(" ") ) {
                updtStr += " SET ";
            }
            updtStr += meta.getDbColumnName();

            value = field.getValue();

            if( value == null ) {
                valueStr = "NULL";
            } else {
                switch( field.getDataType() ) {
                case 6:
                case 7:
                case 8:
                    valueStr = value.toString();
                    break;
                case 9:
                    // Single quotes are doubled so the value stays inside the quoted literal.
                    valueStr = "'" + value.toString().replace("'", "''") + "'";
                    break;
                case 4:
                    if ( ((Boolean) value).booleanValue() ) {
                        valueStr = "1";
                    } else {
                        valueStr = "0";
                    }
                    break;
                default:
                    // unsupported - Object must be set by Operation object
                    valueStr = " ?";
                    break;
                }
            }
            // The operator code decides whether the value replaces the column or is applied to its
            // current value.
            switch( field.getOperator() ) {
            case 0:
                updtStr += " = ";
                break;
            case 1:
                    updtStr += " = " + meta.getDbColumnName() + " + ";
                break;
            case 2:
                    updtStr += " = " + meta.getDbColumnName() + " - ";
                break;
            case 3:
                    updtStr += " = " + meta.getDbColumnName() + " * ";
                break;
            case 4:
                    updtStr += " = " + meta.getDbColumnName() + " / ";
                break;
            }
            updtStr += valueStr;
            // A separator is added only between fields, never after the last one.
            if( fieldIter.hasNext() ) {
                updtStr += ", ";
            }
        }                       // end of while
        updtStr += " ";
        return updtStr;
  }

    /**
     * Binds the values of non-null update fields of types 5, 10, 11 and 12 in field order and
     * returns the next index. Types 4 and 6 to 9 were written as literals and are skipped here.
     */
    private int bindDsUpdateParams(DsContext dsContext, Operation op, int paramIdx, Iterator fieldIter ) throws DataServicesException {
    DsUpdateField field = null;

        if (fieldIter == null) {
            return paramIdx;
        }
          
        while( fieldIter.hasNext() ) {
            field = (DsUpdateField)fieldIter.next();
            // A null value is written as the literal NULL and has no placeholder
            if( field.getValue() == null ) {
                continue;
            }

            // Bind parameters for right values when passed in as parameter or set to object...
            switch( field.getDataType() ) {
              case 5:
              case 10:
              case 11:
              case 12:
                    setParameter(dsContext, m_updtSrvc, op, paramIdx++, field.getDataType(), field.getValue(), IN_PARAM);
                  break;
              default:
                  break;
            }
        }

        return paramIdx;
  }
  
    /**
     * Callers undo their result counts when this returns false.
     */
    private boolean checkReadAccess( DsContext dsContext, DsBean bean ) throws DataServicesException {
        Long ownerKey = null;
        Long accessKey = null;
      
        // No read access check is performed; every bean is readable.
        if( (bean != null) && dsContext.doAccessCheck() ) {
        }

    return true;
  }

    /**
     * Every path ends in an exception. A failed adapter lookup is wrapped, a missing session user
     * raises CMGT_E_SESSION_USER_NOT_FOUND, and otherwise NoWriteAccessException carries the user
     * login and bean type formatted into CMGT_NO_WRITE_PERMIT.
     */
    private void raiseNoWriteAccessException( DataBean bean ) throws DataServicesException {
        EntitlementAdapter adapter = null;
        String[] args = new String[2];
        try {
        adapter = (EntitlementAdapter)OMWrapper.getObject(EntitlementAdapter.class);
        } catch (ObjMgrException e) { throw new DataServicesException (e); }
        String userLogin = adapter.getUserLogin();
        if( userLogin == null ) {
            throw new DataServicesException( "CMGT_E_SESSION_USER_NOT_FOUND", DsUtil.getRBundle());
        }

        args[0] = userLogin;
        args[1] = bean.getType();
        throw new NoWriteAccessException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_NO_WRITE_PERMIT"), (Object[])args));
  }
  
  /**
   * Delegates to the data manager's setting. persistBean and generateSetClauses read it on each
   * call, so a change takes effect with the next update.
   */
  static boolean updateAllColumns() {
    return DsManager.getDM().updateAllColumns();
  }
}
