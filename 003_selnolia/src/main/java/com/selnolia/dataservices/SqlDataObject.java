/*
 * Turns a vector of DataMap descriptors into SQL text and runs it through its data source's query
 * and update services. buildSql builds one read operation, either a SelectOperation or a
 * stored-procedure call. For each table header it also stores an Operations set in m_operations:
 * insert, soft delete, update, erase and row-lock statements. restore and restoreLink prepare the
 * read, bind locale values first and then key, link or ad hoc query values in the order the text
 * was built, and processResults folds the rows into a DsElement tree under row limits and paging.
 * persist and persistTree walk an element tree and pick a statement per header from its insert,
 * update, delete or erase state, binding external keys, then column values, then old primary keys.
 * m_querySrvc, m_updtSrvc and m_adhocParams are instance state shared by the build and bind steps,
 * so a build must run before its matching bind on the same instance.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.ConcurrencyException;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.MissingParameterException;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The SqlDataObject specializes DataObject
 * for the SQL environment.
 */
class SqlDataObject extends DataObject {

    private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(SqlDataObject.class);
    private static final String LOCALE = "Locale";

    /**
     * Shared column descriptor handed to getColumn when getUpdateDate reads the single UPDATE_DATE
     * value from the lock statement's result; being static, one map serves every instance.
     */
    private static final DataMap m_lockDesc = new DataMap(1, 5);
    private static final boolean IN_PARAM = false;
    /**
     * Passed as the isOutParam argument of setParameter where a stored-procedure output slot is
     * bound with a null value; ordinary input values pass false.
     */
    private static final boolean OUT_PARAM = true;

    /**
     * Locale string taken from the context by the first bindLocale call that finds no Locale
     * element, then reused; a later context with another locale does not change it on this
     * instance.
     */
    private String m_localeStr = null;
    /**
     * Number of joins marked localized while buildSqlForTable met a Locale column. bindLocale
     * binds one locale value per join, and a Locale query or key value overwrites positions 1 to
     * this count. cloneTemplate copies it unchanged.
     */
    private int m_numLocaleJoins = 0;
    /**
     * Set by processResults when a row limit, a page break or a shutdown request stopped the fetch
     * with rows left; restore copies it to the data bean.
     */
    private boolean m_moreResults = false;
    /**
     * DsQuery leaves queued by buildDsQueryExpr in the order their placeholders were written, with
     * ANSI left-outer-join leaves inserted at the front. bindAdhocQueryParams removes them from
     * the front while binding, so the list ends empty.
     */
    private ArrayList m_adhocParams = null;
    /**
     * Insert position in m_adhocParams for the next ANSI left-outer-join leaf. buildAdhocQuery
     * resets it to 0 so these leaves, whose text moves into the join criteria, are bound before
     * the WHERE values.
     */
    private int m_numAnsiLojParams;
    /**
     * Set by markForShutdown; the next paginated row in processResults stops the fetch, reports
     * more results and clears the flag.
     */
    private boolean m_shutdown = false;

    /**
     * Creates a SqlDataObject with the given specification.
     *
     * @param descriptors is a vector of header and detail maps
     *                   specifying the elements to populate or persist.
     * @param connectInfo is the connection information for the data object.
     * @param joinVector is the join information for the data object.
     * @param name is the human readable name for the data object.
     */
    SqlDataObject(String name,
               Vector descriptors,
               DataSourceInfo connectInfo,
               Vector joinVector,
               String orderBy,
               String groupBy,
               String selectCriteria,
               String ordinality,
               String access,
		       boolean securedObject,
               boolean isLocalized,
               boolean checkConsistency,
	           String extObjName,
	           String extObjAlias) {

        // Only stores configuration: m_operations stays empty and m_queryOperation null until
        // buildSql fills them. m_dataMgr is not assigned here, which is why updateAllColumns
        // fetches it lazily.
        m_name = name;
        m_descriptors = descriptors;
        m_ordinality = ordinality;
        m_access = access;
        m_connectInfo = connectInfo;
        m_joinCriteria = joinVector;
        m_orderBy = orderBy;
        m_groupBy = groupBy;
        m_selectCriteria = selectCriteria;
        m_operations = new Hashtable();
        m_queryOperation = null;
        m_securedObject = securedObject;
        m_isLocalized = isLocalized;
        m_checkConsistency = checkConsistency;
        m_extObjName = extObjName;
        m_extObjAlias = extObjAlias;
        m_adhocParams = new ArrayList();

        // Reorders the descriptor vector in place so a lookup element stands before its source
        // element. A failure is printed, and construction carries on with the order as it then
        // stands.
        try {
	        rearrangeLookUpValues();	
        }
        catch (DataServicesException ex) {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }

    }

    /** 
     * Default constructor.
     */
    private SqlDataObject() {}

    /**
     * A SqlDataObject is cloned for various purposes. The m_querySrvc
     * and m_updtSrvc objects should NOT be cloned, but
     * obtained as needed.
     *
     * @return A newly cloned SqlDataObject.
     */
    @Override
    DataObject cloneTemplate(DataSourceInfo conInfo, boolean showInactive, String linkedObjName,String typeName)
        throws DataServicesException {

        String key = null;
        int ndx = 0;
        DataMap dataMap = null;
        String listToken = null;

        // The clone starts from the private no-argument constructor, so each field it needs is
        // assigned below.
        SqlDataObject pDataObject = new SqlDataObject();
          
        // LocaleJoins are pre-configured with the m_isLocalized flag
        // and the number of LocaleJoins for the object.
        
        pDataObject.m_name = m_name;
        // The descriptor vector is the same object as this template's unless the clone is retyped
        // below. The parent-name and metadata changes work on a copy of the vector and its
        // DataMaps, so the template and every other clone keep theirs.
        pDataObject.m_descriptors = m_descriptors;
        pDataObject.m_showInactive = showInactive;
        // The clone takes the current DataManager instead of sharing the template's reference.
        pDataObject.m_dataMgr = DataManager.getDataManager();
        pDataObject.m_securedObject =  m_securedObject;
        pDataObject.m_isLocalized = m_isLocalized;
        pDataObject.m_numLocaleJoins = m_numLocaleJoins;
        pDataObject.m_checkConsistency = m_checkConsistency;
        // A fresh list, so ad hoc parameters queued on one clone are not seen by another clone or
        // by the template.
        pDataObject.m_adhocParams = new ArrayList();

        /* check to see if involved in inheritance 
           changing linked Element Name with Object Type name of this object 
           changing parent name of every element of this object to typename */ 

        if((typeName != null) && (!typeName.startsWith(linkedObjName))) {

            // Runs when a type name is given that does not start with the linked object's name,
            // e.g. linkedObjName "VehicleList" with typeName "CarList"; each DataMap is cloned
            // into a new vector before any renaming.
            pDataObject.m_descriptors = new Vector();
            for(ndx = 0; ndx < m_descriptors.size(); ndx++) {
                pDataObject.m_descriptors.add(((DataMap) m_descriptors.get(ndx)).clone());
            }

            ndx=0;
            // Reads the first descriptor and leaves ndx at 1; a list header moves ndx to 2, so the
            // parent-name loop below skips the descriptors already retyped.
            dataMap = (DataMap) pDataObject.m_descriptors.get(ndx++); /// first element header

            // For a list header, the header's metadata takes the full type name and the detail at
            // index 1 takes it as parent name. The trailing "List" is then cut, so "CarList"
            // becomes "Car", the name used by the detail's metadata and by the parent renames
            // below.
            if(dataMap.getType() == DsDataType.LIST) {
	    		dataMap.setMetadata(new Metadata(null,typeName,null, 2, 20, 1, null, 0, null));
		        dataMap = (DataMap) pDataObject.m_descriptors.get(ndx++); /// second element detail
		        dataMap.setParentName(typeName);

                typeName = typeName.substring(0,(typeName.lastIndexOf("List")));

		        dataMap.setMetadata(new Metadata(null,typeName,null, 3, 20, 1, null, 0, null));
            }
            else if((typeName != null) && (!linkedObjName.equals(typeName))) {
		        // A non-list first descriptor takes the type name unchanged when it differs from
		        // the linked name.
		        dataMap.setMetadata(new Metadata(null,typeName,null, 3, 20, 1, null, 0, null));
            }
	    
            String prunedLinkName = linkedObjName;

            for( ; ndx < m_descriptors.size(); ndx++) {

                dataMap = (DataMap)pDataObject.m_descriptors.get(ndx);

	            // A link name ending in "List" loses those four characters, and descriptors whose
	            // parent is the pruned name are moved under the type name: with "VehicleList" and
	            // "Car", parent "Vehicle" becomes "Car". The cut happens on the first pass;
	            // "Vehicle" ends in "icle", so later passes keep it.
	            listToken = prunedLinkName.substring(prunedLinkName.length()-4,prunedLinkName.length());

	            if(listToken.equals("List")) {
	                prunedLinkName = prunedLinkName.substring(0,(prunedLinkName.length()-4));    
	            }

	            if(dataMap.getParentName().equals(prunedLinkName)) {
		            dataMap.setParentName(typeName);
	            }
            }
        }
        
        // A connection passed in wins over the template's own.
        if(conInfo != null)
            pDataObject.m_connectInfo = conInfo;
        else
            pDataObject.m_connectInfo = m_connectInfo;
        
        // The clone gets its own Operation object from clone() rather than the template's
        // reference.
        if(m_queryOperation != null)
            pDataObject.m_queryOperation = (Operation) m_queryOperation.clone();
        else
            pDataObject.m_queryOperation = null;

        if(m_operations != null) {
            Enumeration enumKeys = m_operations.keys();
            pDataObject.m_operations = new Hashtable();

            // check to see if involved in inheritance 
            // changing key of this object with typename 

            while(enumKeys.hasMoreElements()) {

                key = (String) enumKeys.nextElement();
                Operations ops = (Operations) m_operations.get(key);

                // Under the same retyping rule, the operation set stored under the linked name
                // without its "List" suffix is re-keyed by the type name. That is the header name
                // persistHeader will look up; in the example, key "Vehicle" becomes "Car".
                if((typeName != null) && (!typeName.startsWith(linkedObjName))) {

                    // changing key last token "List" is removed

                    listToken = linkedObjName.substring(linkedObjName.length()-4,linkedObjName.length());
                    if(listToken.equals("List")) {
                        linkedObjName = linkedObjName.substring(0,(linkedObjName.length()-4));    
                    }

                    if(key.equals(linkedObjName)) {
                        key = typeName;
                    }
                }

                // Every operation set is cloned into the new table, whether or not its key
                // changed.
                pDataObject.m_operations.put(key, ops.clone());
            }
        }
        else pDataObject.m_operations = null;
        
        return pDataObject;
    }

    /**
     * Takes over another instance's prepared read operation and query service, leaving the other
     * without an operation. It flags the service as in use by pagination, so restore on the other
     * instance does not free it when it returns. processResults clears the flag once the cache is
     * fully populated.
     */
    void takeOverQuery(SqlDataObject dataObj) throws DataServicesException {
        m_queryOperation = dataObj.m_queryOperation;
        dataObj.m_queryOperation = null;

        m_querySrvc = dataObj.m_querySrvc;
        m_querySrvc.setInUseByPagination(true);
    }

    /**
     * Retrieves the data for the DataObject.
     */
    @Override
    void restore(DsContext dsContext) throws DataServicesException {

        // Runs the read for the whole object. The statement is built and prepared, locale values
        // are bound from index 1, and search, link-key or element-value parameters follow at the
        // index bindLocale returns. The rows become the context's new root element.
        Operation op = null;
        DsElement results = null;
        boolean keyFound = false;
        DsElement root = dsContext.getRootElement();
        boolean storedProc = false;
        int paramIdx = 1;
        String selectCriteria = null;

        // When the object cannot be locked, the call returns without reading and without an error,
        // leaving the context untouched.
        if(!lockDataObject())
           return;        

        // The read is counted in SQLStat before any work, so failed reads are counted too.
        SQLStat.inc(0);

        // The start time feeds the first-page and total statistics that processResults reports.
        if (m_dataMgr.gatherStats())
            m_startTime = System.currentTimeMillis();

        // Cleared before the query, so a failed read does not leave an earlier more-results flag
        // on the bean.
        dsContext.getDataBean().setMoreResults(false);

        try {
            // A service already set, for example by takeOverQuery, is reused; otherwise one is
            // obtained from the connection.
            if (m_querySrvc == null) {
                m_querySrvc = m_connectInfo.getQuerySrvc(dsContext);
            }

            op = m_queryOperation;

	    
            // Stored procedures skip buildOperationString: their call text from
            // buildSqlForProcedure is prepared as it stands and then bound.
            storedProc = op.isSQLStoredProcOperation();

            if (!storedProc) {

                // A search query builds its WHERE and ORDER BY from the context's DsQuery tree and
                // sort elements. buildAdhocQuery also fills m_adhocParams, which
                // bindAdhocQueryParams drains after the locale values.
                if (dsContext.isSearchQuery()) {
                    buildAdhocQuery((SelectOperation)op, dsContext);
                    ((SqlDataInterface)m_querySrvc).prepare(dsContext, m_descriptors, op, true);

                    paramIdx = bindLocale(dsContext, op, root, paramIdx);
                    bindAdhocQueryParams(dsContext, op, paramIdx);
                }
                else {
                    if (op != null) {

                        // The root is treated as a link element. When its keys have values on its
                        // parent chain, or on itself when it has no parent, key criteria are used;
                        // otherwise the WHERE text comes from the root's own non-default values
                        // via buildSqlQuery. keyFound records which bind routine must match the
                        // text.
                        selectCriteria = buildLinkParameters(op.isSQLStoredProcOperation(), null, root);

                        if(selectCriteria != null)
                            keyFound = true;
                        else
                            selectCriteria = buildSqlQuery(root);

                        // The criteria are turned into statement text before prepare; the bind
                        // call below takes the branch that matches the text.
                        op.buildOperationString(dsContext, m_connectInfo, m_showInactive,
                                                selectCriteria, null);
                        ((SqlDataInterface)m_querySrvc).prepare(dsContext, m_descriptors, op, true);

                        paramIdx = bindLocale(dsContext, op, root, paramIdx);

                        if(keyFound) 
                            bindLinkParameters(dsContext, op, null, root, paramIdx);
                        else
                            bindQueryParameters(dsContext, op,root, paramIdx);
                    }
                }
            }
            else {
                // For a procedure the returned criteria go unused: the call text is fixed, and
                // bindQueryParameters binds input, output and cursor slots from index 1.
                buildLinkParameters(op.isSQLStoredProcOperation(), null, root);

                ((SqlDataInterface)m_querySrvc).prepare(dsContext, m_descriptors, op, true);
                bindQueryParameters(dsContext, op,root, paramIdx);
                
            }

            op.debugLogSql(false);
            // Executes the prepared read; processResults then walks the cursor through
            // m_querySrvc.
            m_querySrvc.restore(dsContext, op, m_descriptors);

            // With paging, processResults returns once the first page is full, after handing the
            // rest to m_dataMgr.restoreToCache.
            results = processResults(dsContext, op, null);

            dsContext.getDataBean().setMoreResults(m_moreResults);

            dsContext.setRootElement(results);
        }
        catch(DataServicesException ex) {
            // On failure the statement and service are released and the reference cleared. The
            // exception is saved and the lock released before it is rethrown; the context's root
            // is left unchanged.
            if (m_querySrvc != null) {
                m_querySrvc.freeResources(op);
                m_querySrvc.free();
                m_querySrvc = null;
            }

            saveException(ex);
            freeLock();
           
            throw ex;
        }

        // A service flagged as in use by pagination is left open for the paging work that flagged
        // it. Either way this instance drops its reference, so the next restore obtains a fresh
        // service.
        if ((m_querySrvc != null) && !m_querySrvc.inUseByPagination()) {
            m_querySrvc.freeResources(op);
            m_querySrvc.free();
        }

        m_querySrvc = null;
        clearException();
        freeLock();
    }

    /**
     * Fills linkElement with this object's rows matching the key values found on the element and
     * its parent chain; joinKeyPairs maps this object's key names to the parent's element names.
     * For SQL text nothing is queried when no key has a value, so the link stays empty.
     */
    @Override
    void restoreLink(DsContext dsContext, HashMap joinKeyPairs, DsElement linkElement)
                                                       throws DataServicesException {
        Operation op = null;
        int paramIdx = 1;

        SQLStat.inc(0);
        boolean storedProc = false;

        // The link element's inactive setting governs this restore and stays on the instance for
        // later calls.
        if(linkElement != null)
            m_showInactive =  linkElement.showInactive();

        try {
            if (m_querySrvc == null) {
                m_querySrvc = m_connectInfo.getQuerySrvc(dsContext);
            }

            // A query service that is not a SqlDataInterface makes the call return without
            // reading.
            if(!(m_querySrvc instanceof SqlDataInterface))
                return;

            op = m_queryOperation;
            storedProc = op.isSQLStoredProcOperation();

            if (!storedProc) {

                String selectCriteria = buildLinkParameters(op.isSQLStoredProcOperation(), joinKeyPairs, linkElement);

                if(selectCriteria != null) {

                    op.buildOperationString(dsContext, m_connectInfo, m_showInactive,
                                       selectCriteria, null);
        		    ((SqlDataInterface)m_querySrvc).prepare(dsContext, m_descriptors, op, false);
                    // Locale values take the first positions. The key values bindLinkParameters
                    // binds then start at the returned index, in the key order buildLinkParameters
                    // wrote them.
                    paramIdx = bindLocale( dsContext, op, linkElement, paramIdx);
                    bindLinkParameters(dsContext, op, joinKeyPairs, linkElement, paramIdx);

                    m_querySrvc.restoreLink(dsContext, linkElement, op, m_descriptors);

                    processResults(dsContext, op, linkElement);
                }
            }
            else {
        		// Procedures use their fixed call text; bindLinkParameters binds the key values
        		// and then the output slots of the column descriptors.
        		buildLinkParameters(op.isSQLStoredProcOperation(), joinKeyPairs, linkElement);
		
                ((SqlDataInterface)m_querySrvc).prepare(dsContext, m_descriptors, op, false);
                bindLinkParameters(dsContext, op, joinKeyPairs, linkElement, paramIdx);

                m_querySrvc.restoreLink(dsContext, linkElement, op, m_descriptors);

                processResults(dsContext, op, linkElement);
            }
        }
        catch(DataServicesException ex) {
            if (m_querySrvc != null) {
                m_querySrvc.freeResources(op);
		        m_querySrvc.free();
                m_querySrvc = null;
            }
            throw ex;
        }

        // On success the statement and service are freed and the reference cleared, without the
        // pagination check that restore makes.
        m_querySrvc.freeResources(op);
        m_querySrvc.free();
        m_querySrvc = null;

    }

    /**
     * Commits database changes. Called after calling persist. If the call
     * to persist specified auto-commit, this method is not necessary.
     */
    @Override
    void commit(DsElement root) throws DataServicesException {
        // Completes a persist that ran without auto-commit: the open update service commits, the
        // element tree's change state is reset and the service is freed. With no open service the
        // call does nothing.
        if (m_updtSrvc != null) {
            m_updtSrvc.commit();
            root.resetState(true);
            m_updtSrvc.free();
            m_updtSrvc = null;
        }

    }
    
    /**
     * Persists pending changes to the database.
     *
     * @param dsContext - is the persist operation context.
     * @param rootElement - is the root element of a tree of data elements.
     * @param autoCommit - causes the persist operation to be committed upon
     *                    successful completion.
     * @param srvc - is the database connection service, used for related
     *               data objects with multiple data source support.
     */
    @Override
    void persist(DsContext dsContext, DsElement rootElement,boolean autoCommit,
                 DataService srvc)
        throws DataServicesException {

        // aclPermission starts at 0 so the first secured header in the tree runs the access check;
        // the result is then passed down to its nested headers.
        boolean updateAclOk = true;
        int aclPermission = 0;

        // A failed lock returns silently, as in restore.
        if(!lockDataObject())
           return;        

        SQLStat.inc(1);

        if (m_dataMgr.gatherStats())
            m_startTime = System.currentTimeMillis();

        /**
         * We need to keep the last service used by the Batch object
         * because we are sharing it.
         */
        boolean srvcReady = false;
        // A service passed in is shared with the caller, so it is not freed on failure below;
        // otherwise the connection supplies one. If obtaining it throws, the finally block
        // releases the lock before the exception leaves.
        try {
            if(srvc != null) 
                m_updtSrvc = srvc;
            else            
                m_updtSrvc = m_connectInfo.getUpdtSrvc(dsContext);
            srvcReady = true;
        }
        finally {
            if (!srvcReady)
                freeLock();
        }
        

        try {
            persistTree(dsContext, rootElement,null, aclPermission, updateAclOk);           
        }
        catch (DataServicesException ex) {
            // On failure the service's work is rolled back. A service obtained here is freed, a
            // shared one is left to its owner, and the lock is released before rethrowing.
            m_updtSrvc.rollback();
            if (srvc == null)
                m_updtSrvc.free();
            m_updtSrvc = null;
            saveException(ex);
            freeLock();
            throw ex;
        }

        // Without auto-commit the service stays open in m_updtSrvc until commit(root) is called.
        // With it, the work is committed, the service freed and the tree's change flags reset.
        if (autoCommit) {
            m_updtSrvc.commit();
            m_updtSrvc.free();
            m_updtSrvc = null;
            rootElement.resetState(true);
        }

        m_dataMgr.updatePersistStats(m_name, m_startTime);
        
        clearException();
        freeLock();

    }
    
    
    /**
     * Persists one subtree: a header directly, or each header under a list. A srvcLink for the
     * same data source, matched by name, is reused so the statements go through one service.
     * Otherwise the existing service or a fresh one is used, and a service opened here is freed at
     * the end.
     */
    @Override
    void persistTree(DsContext dsContext, DsElement rootElement,DataService srvcLink,
                               int aclPermission, boolean updateAclOk)
        throws DataServicesException {

        DataObject linkObj = null;
        boolean freeService = false;
        DsElement currElem = rootElement;

        if((srvcLink != null) &&  srvcLink.getName().equals(m_connectInfo.getName()))
            m_updtSrvc = srvcLink;
        else {
            // No service is opened in print-only mode unless the print database type is 0.
            if((m_updtSrvc == null) && (!dsContext.onlyPrintSql() 
                                       || (dsContext.getPrintSqlDbType() == 0))) {
                m_updtSrvc = m_connectInfo.getUpdtSrvc(dsContext);
                freeService = true;
            }
        }

        if(currElem.getType() == DsDataType.HEADER) {
            // A lazily linked header or list belongs to another data object, which persists the
            // same root with this service, or with a new JDBCService for this connection in
            // print-only mode where m_updtSrvc may be null. The delegated call passes a srvcLink,
            // so the other object persists the element itself instead of delegating again.
            if(currElem.isLazyLink() && (srvcLink == null)) {
                linkObj = currElem.getLinkedDataObject();
                if (dsContext.onlyPrintSql()) {
                  linkObj.persistTree(dsContext, rootElement, new JDBCService(m_connectInfo), aclPermission, updateAclOk);
                } else {
                  linkObj.persistTree(dsContext, rootElement, m_updtSrvc, aclPermission, updateAclOk);
                }
            }
            else
                persistHeader( dsContext, rootElement,null, aclPermission, updateAclOk);
        }
        else {
            if(currElem.getType() == DsDataType.LIST) {
                if(currElem.isLazyLink() && (srvcLink == null)) {
                    linkObj = currElem.getLinkedDataObject();
                    if (dsContext.onlyPrintSql()) {
                        linkObj.persistTree(dsContext, rootElement, new JDBCService(m_connectInfo), aclPermission, updateAclOk);
                    } else {
                        linkObj.persistTree(dsContext, rootElement, m_updtSrvc, aclPermission, updateAclOk);
                    }
                }
                else
                    for(int idx=0; idx < rootElement.getNumberOfChildren(); idx++) {
                        currElem = rootElement.getElementAt(idx);
                        persistHeader( dsContext, currElem, null , aclPermission, updateAclOk);
                    }
            }
        }  // end of else, root element could be just a header
         
        // Only a service opened in this call is released; a reused or outer one stays open for the
        // caller's commit.
        if(freeService) {
            m_updtSrvc.free();
            m_updtSrvc = null;
        }
    }
    
     
    /**
     * Writes one header row and recurses into its nested headers, links and lists. The statement
     * is picked from the table's Operations by the header's state and bound as external keys,
     * column values, then primary keys, before it is executed or printed. For insert and update
     * the nested elements are persisted after the row; otherwise before it.
     */
    private void persistHeader(DsContext dsContext, DsElement hdrElement,DataService srvcLink, 
                               int aclPermission, boolean updateAclOk)
           throws DataServicesException {
                
        DsElement currElem = hdrElement;
        Operations opList = null;
        Operation op = null;
        int dataIdx = 0;     
               
        int paramIdx = 0;
        int dataType;
        boolean   isOutParam = false;
        boolean hdrChanged = true;
    
        // Calls here pass null, so the m_updtSrvc set by persistTree is used.
        if(srvcLink != null) 
            m_updtSrvc = srvcLink;
    
        // A non-header here means the element tree does not match the descriptors; the element
        // name goes into the error message.
        if(hdrElement.getType() != DsDataType.HEADER) {
            String[] args = new String[1];
            args[0] = hdrElement.getName();
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_BAD_ELEMENT_TREE"), args));
        }
    
        // A header that allows none of insert, update, delete or erase is read-only. The requested
        // change is logged as a warning and skipped without an error, and its nested elements are
        // not persisted.
        if(!hdrElement.insertOk() && !hdrElement.updateOk()   
            && !hdrElement.deleteOk() && !hdrElement.eraseOk()) {
            if( hdrElement.isInserted())
                log.warn("INVALID PERSIST REQUEST: Attempt to insert data using " +  hdrElement.getName() + " Read-Only Object");
            else if ( hdrElement.isUpdated())
                log.warn("INVALID PERSIST REQUEST: Attempt to update data using " +  hdrElement.getName() + " Read-Only Object");
            else if ( hdrElement.isDeleted())
                log.warn("INVALID PERSIST REQUEST: Attempt to delete data using " +  hdrElement.getName() + " Read-Only Object");
            else if ( hdrElement.isErased())
                log.warn("INVALID PERSIST REQUEST: Attempt to erase data using " +  hdrElement.getName() + " Read-Only Object");
            
            return;
        }
    
        if(!hdrElement.insertOk() && !hdrElement.updateOk()   
                && !hdrElement.deleteOk() && !hdrElement.eraseOk()) {
            if( hdrElement.isInserted())
                log.warn("INVALID PERSIST REQUEST: Attempt to insert data using " +  hdrElement.getName() + " Read-Only Object");
            else if ( hdrElement.isUpdated())
                log.warn("INVALID PERSIST REQUEST: Attempt to update data using " +  hdrElement.getName() + " Read-Only Object");
            else if ( hdrElement.isDeleted())
                log.warn("INVALID PERSIST REQUEST: Attempt to delete data using " +  hdrElement.getName() + " Read-Only Object");
            else if ( hdrElement.isErased())
                log.warn("INVALID PERSIST REQUEST: Attempt to erase data using " +  hdrElement.getName() + " Read-Only Object");
            
            return;
        }
    
    
        // buildSqlForTable keys operations by header name, and cloneTemplate may re-key them. A
        // header with no entry raises MissingParameterException naming the header and its parent.
        opList = (Operations) m_operations.get(currElem.getName());
        if(opList == null) {
            String[] args = new String[3];
            DsElement parent = currElem.getParent();
            args[0] = currElem.getName();
            if(parent != null)
                args[1] = parent.getName();
            throw new MissingParameterException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_MISSING_TABLE"), args));
        }
    
        // Insert: generated keys whose elements are null are filled before any value is bound.
        if(hdrElement.isInserted()) {
            
            op = opList.getInsertOperation();
            generateKeys(dsContext, hdrElement);

            // One timestamp fills both create and update dates, so a new row starts with equal
            // values; audit columns the caller already set are kept.
            Timestamp sysTime = hdrElement.getSYSDATE(null);

            // fill in the audit columns that are still empty
            DsElement dateElem = hdrElement.getByNameX("CreateDate");
            if ((dateElem != null) && (dateElem.getObjectValue() == null)){
                dateElem.setObjectValueDirect(sysTime);
            }
           
            DsElement userElem = hdrElement.getByNameX("CreatedBy");
            if ((userElem != null) && (userElem.getObjectValue() == null)) {
                userElem.setObjectValueDirect(dsContext.getUserKey());
            }

            dateElem = hdrElement.getByNameX("UpdateDate");
            if ((dateElem != null) && (dateElem.getObjectValue() == null)){
                dateElem.setObjectValueDirect(sysTime);
            }

            userElem = hdrElement.getByNameX("UpdatedBy");
            if ((userElem != null) && (userElem.getObjectValue() == null)) {
                userElem.setObjectValueDirect(dsContext.getUserKey());
            }
        } else if(hdrElement.isDeleted()) {
            // When the active flag is not in use, a delete runs the erase statement, a plain
            // DELETE. Otherwise the soft-delete statement sets ACTIVE_FLAG to 'N'; UpdatedBy is
            // stamped, UpdateDate too when empty, and both get state 2.
            if(!DataManager.getDM().useActiveFlag()) {
              op = opList.getEraseOperation();
            } else {
          	  op = opList.getDeleteOperation();
      
	          DsElement userElem = hdrElement.getByNameX("UpdatedBy");
	          if (userElem != null) {
	              userElem.setObjectValueDirect(dsContext.getUserKey());
	              userElem.setState((short) 2);
	          }
	          DsElement dateElem = hdrElement.getByNameX("UpdateDate");
	          if (dateElem != null){
	              if(dateElem.getObjectValue() == null) {
	                  Timestamp sysTime = hdrElement.getSYSDATE(null);
	                  dateElem.setObjectValueDirect(sysTime);
	                  dateElem.setState((short) 2);
	              }
	          }
            }
        } else if(hdrElement.isErased()) {
            op = opList.getEraseOperation();
        } else if(hdrElement.isUpdated()) {
            // With consistency checking, the row is re-read through the lock statement and its
            // UPDATE_DATE must still equal the element's value; otherwise ConcurrencyException
            // stops the update before anything is written.
            if(m_checkConsistency) {
                /* This call will compare the update date with the
                   lock update operation                          */
                
                getUpdateDate(dsContext, hdrElement, true); 
            }
    
            DsElement userElem = hdrElement.getByNameX("UpdatedBy");
            if (userElem != null) {
                userElem.setObjectValueDirect(dsContext.getUserKey());
                userElem.setState((short) 2);
            }
    
            // UpdatedBy and UpdateDate are set on each update, overwriting caller values, and
            // given state 2.
            DsElement dateElem = hdrElement.getByNameX("UpdateDate");
            if (dateElem != null){
                dateElem.setObjectValueDirect(dateElem.getSYSDATE(null));
                dateElem.setState((short) 2);
            }
    
            // In partial-update mode generateSetClauses writes SET text for the changed columns.
            // When none changed, the header's state is reset and no statement runs, though its
            // nested elements are still visited.
            op = opList.getUpdateOperation();
            if(!generateSetClauses((UpdateOperation)op, hdrElement)) {
                hdrElement.resetState(false);
                hdrChanged =  false;
            }
        } else 
            hdrChanged =  false;
    
     
        // The following code checks Object Level Access Control
        // Check this DsElement for Access.  If access is granted,
        // check the children for access permissions
    
        if(dsContext.doAccessCheck() && isSecuredObject() && aclPermission ==  0) {
            aclPermission = AccessControlHelper.checkPersistAccess(dsContext, hdrElement);
            if (!hdrChanged) {
                updateAclOk = ((aclPermission & 2) != 0);
            }
            else 
                updateAclOk = true;
        }
    
        // A changed header is refused when updateAclOk is false, as inherited from an unchanged
        // ancestor; otherwise its statement is prepared unless only printing.
        if(hdrChanged) {
            if(!updateAclOk)            
                raiseNoWriteAccessException(dsContext.getDataBean());
    
            if (!dsContext.onlyPrintSql())        
                ((SqlDataInterface)m_updtSrvc).prepare(dsContext, m_descriptors, op, false);

        } 
    
        // External key values from the parent headers fill positions 1 to n of the INSERT ahead of
        // the columns, and paramIdx continues from n.
        if(hdrElement.isInserted())
            paramIdx = bindExternalKeys(dsContext, hdrElement, op);
          
    
        if(hdrElement.isInserted()) {
    
        for(dataIdx = 0; dataIdx < hdrElement.getNumberOfChildren(); dataIdx++) {
            currElem = hdrElement.getElementAt(dataIdx);
            dataType = currElem.getType();
    
            // Column values precede nested elements in a header. The first child of type 3, 1 or 2
            // ends the column run, and dataIdx keeps that position for the recursion after the
            // statement.
            if((dataType == 3) ||  
               (dataType == 1) || (dataType == 2))  {   
                break;
            }
            
            if(currElem.insertOk() && currElem.persistOk()) {
                // paramIdx advances once for each insertable, persistable column, in the order the
                // header's children appear.
                paramIdx++;
                Object value = currElem.getObjectValue();
    
                // A null column takes the value of the same-named element of the enclosing header,
                // if one exists, before the mandatory check.
                if (value == null) {
                    getValueFromParent(currElem); // check to see if value in the parent header matching 
                    value = currElem.getObjectValue();
                }
    
                // A mandatory column that is still null releases the prepared statement and raises
                // MissingParameterException naming the element, the context type and the parent;
                // an error while releasing is logged at debug level only.
                if(currElem.isMandatory() && value == null) {
                    try {
                        if(m_updtSrvc != null)
                            m_updtSrvc.freeResources(op);
       
                    }catch(Exception e) { 
                        if(log.isDebugEnabled())
                         log.debug(e,e);
                    }
                
                    String[] args = new String[3];
                    DsElement parent = currElem.getParent();
                    args[0] = currElem.getName();
                    args[1] = dsContext.getType();
                    if(parent != null)
                        args[2] = parent.getName();
                    throw new MissingParameterException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_MISSING_MANDATORY"), args));
                }
                // Binding is skipped when the table has no insert operation.
                if (op != null)
                    setParameter(dsContext, m_updtSrvc, op, paramIdx, dataType, value, isOutParam);
            }
        }
        }
        else {
            if(hdrElement.isUpdated()) {
                for(dataIdx = 0; dataIdx < hdrElement.getNumberOfChildren(); dataIdx++) {
                    currElem = hdrElement.getElementAt(dataIdx);
                    dataType = currElem.getType();
    
                    if((dataType == 3) ||  
                       (dataType == 1) || (dataType == 2))  {   
                        break;
                    }
    
                    // A column is considered when it is persistable and either updatable or, in
                    // partial-update mode, changed. In partial mode unchanged columns are skipped
                    // before taking a position, so the values line up with the SET list from
                    // generateSetClauses.
                    if(currElem.persistOk() && ( currElem.updateOk() || (currElem.isUpdated() && !m_dataMgr.updateAllColumns()))) 
                    {
                        Object value = currElem.getObjectValue();
                    
                        if (value == null) {
                            getValueFromParent(currElem); // check to see if value in the parent header matching 
                            value = currElem.getObjectValue();
                        }
    
                        if(currElem.isMandatory() && value == null) {
                            try {
                                if(m_updtSrvc != null)
                                    m_updtSrvc.freeResources(op);
                            }catch(Exception e) { 
                                if(log.isDebugEnabled())
                                    log.debug(e,e);
                            }
                
                            String[] args = new String[3];
                            DsElement parent = currElem.getParent();
                            args[0] = currElem.getName();
                            args[1] = dsContext.getType();
                            if(parent != null)
                                args[2] = parent.getName();
                            throw new MissingParameterException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_MISSING_MANDATORY"), args));
                        }
                        
                        if(op != null) {
                            if (!updateAllColumns() && !currElem.isUpdated())
                                continue;
    
    			            paramIdx++;
                            setParameter(dsContext, m_updtSrvc, op, paramIdx, dataType, value, isOutParam);
                        }
                    }       
                }
            }
            else {
        		// Deleted, erased and unchanged headers persist their nested elements first,
        		// before the header's own statement below, so child rows are handled before their
        		// parent's row is removed.
        		for(int idx = 0; idx < hdrElement.getNumberOfChildren(); idx++) {
        		    currElem = hdrElement.getElementAt(idx);
        		    dataType = currElem.getType();
        		    if((dataType == 3) ||  
        		       (dataType == 1) || (dataType == 2))  {
        			    persistTree(dsContext, currElem, null, aclPermission, updateAclOk);
        		    }
        		}
            }
        }
    
        if(hdrElement.isDeleted() || hdrElement.isErased() || 
           hdrElement.isUpdated()) {
            // Key values for the WHERE follow the SET values on update; on delete and erase
            // paramIdx is still 0, so they start at 1.
            bindPrimaryKeys(dsContext, hdrElement, op, paramIdx);
        }    
    
        if(hdrChanged) {
            // Print-only mode writes op.getDebugSql() followed by ";" to the context's print
            // stream and executes nothing.
            if(dsContext.onlyPrintSql()) {
                PrintStream pStream = dsContext.getSqlPrintStream();
                if(pStream != null) {
                    pStream.println(op.getDebugSql() + ";");
                }
            } else {
                m_updtSrvc.persist(dsContext, op);
        
                // Audit lines go to a logger named after the data bean's class and are built only
                // when that logger has INFO enabled.
                Logger audit = LogManager.getLogger(dsContext.getDataBean().getClass());
                if(audit.isInfoEnabled()) {
                    logAuditInfo(audit, dsContext, hdrElement);
                }
        
                // After execution the statement's resources are released. With consistency
                // checking, the row's new UPDATE_DATE is read back into the element, so the next
                // update compares against the stored value.
                m_updtSrvc.freeResources(op);
        
                if(m_checkConsistency && !hdrElement.isDeleted()) {
                    getUpdateDate(dsContext, hdrElement, false);
                } 
            }
        }
    
        // Nested elements of inserted or updated headers are persisted after the row, starting
        // where the column loop stopped, so a child insert finds its parent's keys already set.
        if(hdrElement.isInserted() || hdrElement.isUpdated())
            for(int idx = dataIdx; idx < hdrElement.getNumberOfChildren(); idx++) {
                currElem = hdrElement.getElementAt(idx);
                dataType = currElem.getType();
                if((dataType == 3) ||  
                   (dataType == 1) || (dataType == 2))  {
                    persistTree(dsContext, currElem, null, aclPermission, updateAclOk);
                }
            }
    
    }
    
    
    /**
     * Builds one INFO line for a persisted header: the action, the bean's class name and each key
     * as " name: value", found in the header or up its parents. Updates list changed, updatable,
     * persistable columns and inserts list insertable columns, e.g. "Updating: Bean KeyFields -
     * ID: 5 Changes - NAME -> old: a new: b".
     */
    private void logAuditInfo(Logger audit, DsContext context, DsElement hdrElement){
        String           auditMsg = "";
        String           keyStr   = "";
        DsElement        currElem = null;
        DsElement        keyElem = null;
        KeySpec          keySpec  = null;
    
        int dataIdx = 0;
        DataMap hdrDesc = getDataMapByName(hdrElement.getName(), 0);
    
        int idx=0;
        for (keySpec = hdrDesc.getKeyAt(idx); 
             keySpec != null;
             keySpec = hdrDesc.getKeyAt(++idx)) {
    	
            keyElem = hdrElement.getByName(keySpec.getSourceElementName(), 0, true, true);                
            if(keyElem == null) {  /* Search again in parent header */
                DsElement parent = hdrElement.getParent();
                while(parent != null) {
                    keyElem = parent.getByName(keySpec.getSourceElementName(), 0, true, true);
                    if(keyElem != null)
                        break;
                    parent = parent.getParent();
                }
            }
    
            // A key found neither in the header nor in any ancestor is left out of the message.
            if(keyElem != null)
                keyStr += " " + keyElem.getName() + ": " + keyElem.getObjectValue().toString(); 
        }
        
        if(hdrElement.isDeleted())
            auditMsg  = "Deleting: " + context.getDataBean().getClass().getName() + " KeyFields -"+ keyStr;
        else if(hdrElement.isErased())
            auditMsg  = "Erasing: " + context.getDataBean().getClass().getName() + " KeyFields -" + keyStr;
    
        else if(hdrElement.isUpdated()) {
            auditMsg  = "Updating: " + context.getDataBean().getClass().getName() + " KeyFields -" 
                        + keyStr +" Changes -";
    
            for(dataIdx = 0; dataIdx < hdrElement.getNumberOfChildren(); dataIdx++) {
                currElem = hdrElement.getElementAt(dataIdx);
                int dataType = currElem.getType();
                if((dataType == 3) ||  
                   (dataType == 1) || (dataType == 2))  
                    break;
                  
                if(!currElem.updateOk() || !currElem.persistOk())
                    continue;
                
                if(!currElem.isUpdated())
                    continue;
    
                if(currElem.getOldObjectValue() == null)
                    auditMsg += " " + currElem.getName() + " -> old: null";
                else
                    auditMsg += " " + currElem.getName() + " -> old: " + currElem.getOldObjectValue().toString();
    
                if(currElem.getObjectValue() == null)
                    auditMsg += " new: null";
                else 
                    auditMsg += " new: " + currElem.getObjectValue().toString();
            }
        }
        else if(hdrElement.isInserted()) {
            auditMsg  = "Inserting: " + context.getDataBean().getClass().getName() + " Fields -";  
    
            for(dataIdx = 0; dataIdx < hdrElement.getNumberOfChildren(); dataIdx++) {
                currElem = hdrElement.getElementAt(dataIdx);
                int dataType = currElem.getType();
                if((dataType == 3) 
                    || (dataType == 1) 
                    || (dataType == 2))  {   
                    break;
                }
                
                if(!currElem.insertOk() || !currElem.persistOk())
                    continue;
    
                if(currElem.getObjectValue() == null)
                    auditMsg += " " + currElem.getName() + ": null";
                else
                    auditMsg += " " + currElem.getName() + ": " + currElem.getObjectValue().toString();
            }
        }
        
        audit.info(auditMsg);
    }
    
    
    
    /**
     * Every bind goes through here. The value is recorded on the operation for its debug SQL,
     * using the print database type in print-only mode, and is passed to the service only when the
     * statement really runs, so srvc may be null while printing.
     */
    public void setParameter(DsContext context, DataService srvc, Operation op, 
                             int index, int paramType, Object value, boolean isOutParam)
                                                    throws DataServicesException
    {
        if (context.onlyPrintSql())
          op.debugSetParameter(index, value, paramType, context.getPrintSqlDbType());
        else {
          op.debugSetParameter(index, value, paramType, m_connectInfo.getSrvcSubType());
          srvc.setParameter(op, index, paramType, value, isOutParam);
        }
        
    }
    
    /**
     * Runs the header's lock statement with its keys bound from index 1 and reads the date from
     * the first row. It then either compares that date with the element's UpdateDate or stores it
     * there. Both null, or equal, passes; null against a value, or two different times, raises
     * ConcurrencyException.
     */
    private void getUpdateDate(DsContext dsContext, DsElement hdrElement, boolean compareValues)
                        throws DataServicesException  {
        Timestamp oldTime = null;
        Timestamp newTime = null;
        Operations opList = null;
        Operation lockOp = null;
        DsElement updateDate = null;
        
        opList = (Operations) m_operations.get(hdrElement.getName());
        lockOp = opList.getLockOperation();
    
        ((SqlDataInterface)m_updtSrvc).prepare(dsContext, null, lockOp, false);  
    
        // Keys are bound with their old values, so a row whose key is being changed is still
        // found.
        bindPrimaryKeys(dsContext, hdrElement, lockOp, 0);
    
        m_updtSrvc.restore(dsContext, lockOp, null);
    
        // The second nextRow moves past the first row; its result is not used.
        if(((SqlDataInterface)m_updtSrvc).nextRow(lockOp)) {
            newTime = (Timestamp) ((SqlDataInterface)m_updtSrvc).getColumn(lockOp, m_lockDesc);
            ((SqlDataInterface)m_updtSrvc).nextRow(lockOp);
        }
    
        m_updtSrvc.freeResources(lockOp);
    
        updateDate = hdrElement.getByName("UpdateDate");
    
        if(compareValues) {
            if(updateDate != null)
                oldTime = updateDate.getDateValue();
    
            if(oldTime == null) {  
                if(newTime == null) {
                    return;
                } 
            }
            else {
                if(oldTime.equals(newTime)) 
                    return;
            }
            
            String[] args = new String[2];
            args[0] = hdrElement.getName();
            args[1] = dsContext.getType();
            throw new ConcurrencyException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_CONSISTENCY_CHECK"), args));
    
        } else {
            // After a write, the freshly read date, null when no row came back, becomes the
            // element's value.
            if(updateDate != null)
                updateDate.setDateValue(newTime);
        }
    }
    
    /** 
     * Release resources used by the DataObject.
     */
    @Override
    void release()    throws DataServicesException 
    {   
        // Only the query service is freed; an update service left open by a persist without
        // auto-commit stays for commit.
        if (m_querySrvc != null) {
            m_querySrvc.free();
            m_querySrvc = null;
        }
    }

    /**
     * Creates the SQL statements, to be used at runtime, from the
     * column descriptor Map.
     */
    void buildSql() 
    {
        // m_queryOperation and m_operations stay empty until this runs; the first descriptor's
        // source object type picks the form, with 2 choosing the procedure call.
        DataMap dataMap = (DataMap) m_descriptors.elementAt(0);
        
        if(dataMap.getSourceObjectType() == 2) {
            buildSqlForProcedure();
            return;
        }
        
        buildSqlForTable();
    }
    
    /**
     * Builds the procedure call: one placeholder per key of the first header found and one per
     * output-parameter descriptor, stopping at the first result-set descriptor. Two keys and one
     * output give "{ call P ( ?,  ?,  ?) } "; with a result set on Oracle the text becomes "{? =
     * call P ( ?,  ?,  ?) } ".
     */
    void buildSqlForProcedure() {
    
        DataMap dataMap;  
        String objName =  null;
        String storedProcSql = null;

        /**
         * Builds a JDBC call statement with one ? placeholder for each key
         * of the list header and for each output parameter, e.g.
         * "{ call <procedure> ( ?, ?, ... ) }".
         */    
    
        String paramList = "";
        boolean firstStoredProcColumn = true;
        boolean firstStoredProcColumnAlias = true;
           
        boolean usesResultSet = false;
             
        @SuppressWarnings("unchecked")
        Iterator<DataMap> theIterator = m_descriptors.iterator();
        while (theIterator.hasNext() ) {
            dataMap = theIterator.next();
            objName = dataMap.getSourceObjectName();
            // The procedure name comes from the descriptor's source object name; on MS SQL a
            // qualified name keeps only the part after the first dot, e.g. "dbo.GetOrders" becomes
            // "GetOrders". Until a header is met, non-header descriptors skip the rest of the
            // loop, including the output-parameter check.
            if ((objName != null) && firstStoredProcColumnAlias) { 
                if(m_connectInfo.isMsSql() && objName != null && objName.indexOf(".") > 0) {
                    //extracting the procedure name for MSSQL server    
                    objName = objName.substring(objName.indexOf(".")+1);
                }
                if (dataMap.getType() != DsDataType.HEADER) {
                    continue;
                }
    
                // One placeholder per key of that header; later descriptors add one per output
                // parameter, and the first result-set descriptor ends the scan.
                for (int i = 0; dataMap != null && dataMap.getKeys() != null && i < dataMap.getKeys().size(); i++) {
                    if (!firstStoredProcColumn) {
                        paramList += ", ";
                    }
                    paramList += " ?";
                    firstStoredProcColumn = false;
                }             
    
                firstStoredProcColumnAlias = false;
            }
            
            if (dataMap.isStoredProcOutputParam()) {
                if (!firstStoredProcColumn) {
                    paramList += ", ";
                }
                paramList += " ?";
                firstStoredProcColumn = false;
            }
            if (dataMap.isStoredProcResultParam()) {
                usesResultSet = true; 
                break;
            }
        }
    
        if(m_connectInfo.isMsSql() && objName != null && objName.indexOf(".") > 0) {
                //extracting the procedure name for MSSQL server    
                objName = objName.substring(objName.indexOf(".")+1);
        }
        
        // A result-set procedure is called as a function on Oracle, and bindQueryParameters binds
        // its cursor first as an output. DB2 uses the plain call. Other databases log an error and
        // leave the call text null.
        if (usesResultSet) {
            if (m_connectInfo.isOracle()) 
                storedProcSql = "{? = call "+objName+" (" + paramList + ") } ";
            else if (m_connectInfo.isDB2()) {
                storedProcSql = "{ call "+objName+" (" + paramList + ") } ";
            }
            else 
                log.error("Unsupported Database");
        } else {
            storedProcSql = "{ call "+objName+" (" + paramList + ") } ";                    
        }
        m_queryOperation = new StoredProcOperation(storedProcSql, usesResultSet);
    }
        
        
    
    
    /**
     * Walks the descriptors once. Each new source table or alias closes the previous table's
     * statements into m_operations under its header name and starts new INSERT, soft-delete,
     * UPDATE, DELETE and lock texts. Columns feed both the shared SELECT list and the current
     * table's statements. A second pass over m_joinCriteria builds the FROM list.
     */
    void buildSqlForTable() 
    {
        DataMap hdrDesc = null;

        /**
         * Local variables should not be reset for each iteration of
         * the loop.
         */
        boolean firstObject = true;
        String objName = null;
        String alias = null;
        String curObjName = null;
        String curAlias = null;
        String externalKeys = null;
        String joinStr = new String();
        String colName = null;
        String insertParams = ") VALUES (";
        String lockSql = "SELECT UPDATE_DATE FROM ";
        String insertSql =  "INSERT INTO ";
        String deleteSql =  "UPDATE ";
        String eraseSql = "DELETE FROM ";
        String updateSql = "UPDATE ";
        String selectListSql = "";
        String updateWhereKey = "";
        String selectWhereKey = "";
        Operations sqlOps = null;
        KeySpec keySpec = null;
        boolean firstInsertCol = true;
        boolean  firstUpdateCol = true;
        JoinInfo joinInfo = null;
        FromList fromList = new FromList();
              
        
        int numDesc = m_descriptors.size();
        // joinInfo starts at the first join and advances by one each time a later table begins,
        // becoming null when the joins run out, so a Locale column marks the join current for its
        // table.
        Enumeration joinEnum = m_joinCriteria.elements();
        
        if(joinEnum != null && joinEnum.hasMoreElements())
            joinInfo = (JoinInfo)joinEnum.nextElement();

        for(int idx=0; idx < numDesc; idx++) {
            DataMap dataMap = (DataMap) m_descriptors.elementAt(idx);

            /* load header table for one level list */
            objName = dataMap.getSourceObjectName();
            alias = dataMap.getSourceAlias();
            colName = dataMap.getSourceFieldName();

            /**
             * A new source object (or alias) starts a new set of
             * persist statements.
             */
            if(dataMap.getType() != DsDataType.LIST &&
               ((objName != null && !objName.equals(curObjName)) || 
                (alias != null && !alias.equals(curAlias)))) {

                // Closing a table with key ID: the WHERE text becomes " WHERE ID = ?". The lock
                // text becomes "SELECT UPDATE_DATE FROM T WITH (ROWLOCK) WHERE ID = ?" on subtype
                // 2 and "SELECT UPDATE_DATE FROM T WHERE ID = ? FOR UPDATE" elsewhere. The soft
                // delete becomes "UPDATE T SET ACTIVE_FLAG = 'N'  WHERE ID = ?". The texts are
                // then reset for the next table.
                if(!firstObject && curObjName != null) {
                    updateWhereKey = " WHERE " + updateWhereKey;
                    
                    if (m_connectInfo.getSrvcSubType() == 2 ) {  // SQLServer
                        lockSql = lockSql + " WITH (ROWLOCK)";    //  row-level lock
                        lockSql = lockSql + updateWhereKey;
                    }
                    else {
                        lockSql = lockSql + updateWhereKey;
                        lockSql = lockSql + " FOR UPDATE";
                    } 
                    
                    insertSql = insertSql + insertParams + ") ";
                    deleteSql = deleteSql + updateWhereKey;
                    eraseSql = eraseSql +  updateWhereKey;
                    
                    // In partial-update mode the UPDATE text stays "UPDATE T" without SET or
                    // WHERE. The SET part comes from generateSetClauses at persist time, and the
                    // key clause is handed to Operations separately as its last argument.
                    if(updateAllColumns())
                        updateSql = updateSql + updateWhereKey;
    
                    sqlOps = new Operations(insertSql, deleteSql,
                                            updateSql, eraseSql,
                                            lockSql, updateWhereKey);
                    m_operations.put(hdrDesc.getName(), sqlOps);
                    lockSql = "SELECT UPDATE_DATE FROM ";
                    insertSql = "INSERT INTO ";
                    deleteSql = "UPDATE ";
                    eraseSql = "DELETE FROM ";
                    updateSql = "UPDATE ";
                    
                    insertParams = ") VALUES (";
                    updateWhereKey = "";
                    
                    // Moves to the next join, or to null when none is left.
                    while(joinInfo != null) {
                        if(joinEnum.hasMoreElements()) {
                            joinInfo = (JoinInfo)joinEnum.nextElement();
                            break;
                        }
                        joinInfo = null;
                    }
                    
                    firstInsertCol = true;
                    firstUpdateCol = true;
                }
    
                insertSql = insertSql +   objName + " (";
                // Keys without a descriptor under this header come from the parent and lead the
                // INSERT column list. One "?," is added per key, counted by the ", " separators:
                // "PID, QID" has one separator, so two placeholders.
                externalKeys = getExternalKey(dataMap, idx);                
                if(externalKeys != null) {
                    int strIdx = -1;
                    insertSql = insertSql + externalKeys + ", ";
                    insertParams = insertParams + "?,";
                    strIdx = externalKeys.indexOf(", ", 0);
                    while(strIdx != -1) {
                        insertParams = insertParams + "?,";
                        strIdx++;
                        strIdx = externalKeys.indexOf(", ", strIdx);
                    }
                }
                deleteSql = deleteSql + objName + " SET ACTIVE_FLAG = 'N' ";
                eraseSql = eraseSql + objName;
                if (updateAllColumns())
                updateSql = updateSql + objName + " SET ";
                else
                    updateSql = updateSql + objName;
                
                lockSql = lockSql + objName;
                curObjName = objName;
                curAlias = alias;
                hdrDesc = dataMap;
                    
                // Each key adds "F = ?" to updateWhereKey, which is reset per table, using its
                // external name. It adds the same with its qualified name to selectWhereKey, which
                // is not reset, so the SELECT ends up holding the keys of every table.
                int keyIdx = 0;
                keySpec = dataMap.getKeyAt(keyIdx);
                while(keySpec != null) {
                    if(updateWhereKey.length() > 0)
                        updateWhereKey += " AND ";
    
                    updateWhereKey += keySpec.getExternalFieldName() +
                            " = ?";

                    if(selectWhereKey.length() > 0)
                        selectWhereKey += " AND ";

                    selectWhereKey += keySpec.getExternalQualifiedName() +
                                        " = ?";
    
                    keySpec = dataMap.getKeyAt(++keyIdx);
                }
            }

            // A Locale column, matched case-insensitively, on a localized object marks the current
            // join and counts it; the count sets how many locale values bindLocale binds.
            if(m_isLocalized && (joinInfo!=null) && colName!= null 
	            && colName.equalsIgnoreCase(LOCALE)) {
                joinInfo.markLocalized();
                m_numLocaleJoins++;
            }
    
            // Columns meant only for WHERE clauses stay out of the SELECT list and out of the
            // persist statements.
            if(colName!= null && !dataMap.useOnlyInWhereClause()) {
    
                if(!firstObject)
                    selectListSql = selectListSql + ", ";
                else
                    firstObject = false;
    
                selectListSql = selectListSql + dataMap.getQualifiedSourceFieldWithAlias();
            
                
                // Insertable columns ID and NAME give "INSERT INTO T (ID, NAME) VALUES ( ?,  ?) ".
                // With an external key PID the text becomes "INSERT INTO T (PID, ID, NAME) VALUES
                // (?, ?,  ?) ".
                if(dataMap.insertOk() && dataMap.persistOk() ) {
        
                    if(!firstInsertCol) {
                        insertSql = insertSql + ", ";
                        insertParams = insertParams + ", ";
                    }
        
                    insertSql = insertSql + colName;
                    insertParams = insertParams + " ?" ;
        
                    firstInsertCol = false;
                }
        
               // In full-update mode each updatable, persistable column adds "C = ?", e.g. "UPDATE
               // T SET ID = ?, NAME = ?", before the WHERE is appended.
               if(dataMap.updateOk() && dataMap.persistOk() && updateAllColumns())  {
                    if(!firstUpdateCol) 
                        updateSql = updateSql + ", ";

                    updateSql = updateSql + colName + " = ?";
        
                    firstUpdateCol = false;
                }
    		}
        }
     
        // The last table is closed here the same way, since no later descriptor triggers its
        // flush.
        updateWhereKey = " WHERE " + updateWhereKey;
        insertSql = insertSql + insertParams + ") ";
        deleteSql = deleteSql + updateWhereKey;
        eraseSql = eraseSql + updateWhereKey;
    
        if(updateAllColumns())
            updateSql = updateSql + updateWhereKey;
    
        if (m_connectInfo.getSrvcSubType() == 2) { 
            lockSql = lockSql + " WITH (ROWLOCK)" + updateWhereKey;
        }
        else {
            lockSql = lockSql + updateWhereKey + " FOR UPDATE";
        }

        sqlOps = new Operations(insertSql, deleteSql, updateSql, eraseSql, lockSql, updateWhereKey);
        if(hdrDesc != null) { // for single level list, list is not created
            m_operations.put(hdrDesc.getName(), sqlOps);
        }
        joinEnum = m_joinCriteria.elements();
        firstObject=true;
        // Second pass: each JoinInfo becomes one FromClause whose join text ANDs parent = child
        // column pairs, any extra criteria and, for a localized join, a LOCALE placeholder. The
        // pair A.ID/B.AID gives "A.ID = B.AID", or "A.ID = B.AID (+) " for a left outer join
        // without ANSI syntax.
        while(joinEnum.hasMoreElements()) {
            Enumeration tmpVals;
            joinInfo = (JoinInfo)joinEnum.nextElement();

            // The first join gets setJoinType(false) whatever its configured type.
            if(firstObject)
                joinInfo.setJoinType(false); 

            tmpVals = joinInfo.getParentColumns();
            Enumeration childVals = joinInfo.getChildColumns();
            
            while(tmpVals.hasMoreElements()) {
                if(joinStr.length() > 0)
                    joinStr += " AND ";

                if(joinInfo.isLeftOuter()) {
                    if(m_connectInfo.useAnsiLOJ())
                        joinStr = joinStr + (String)tmpVals.nextElement() + " = " + (String)childVals.nextElement();
                    else
                        joinStr = joinStr + (String)tmpVals.nextElement() + " = " + (String)childVals.nextElement() + " (+) ";
                }
                else
                    joinStr = joinStr + (String)tmpVals.nextElement() + " = " + (String)childVals.nextElement();
            }

            if(joinInfo.getJoinCriteria() != null)  {
                if(joinStr.length() > 0)
                    joinStr += " AND ";
                joinStr += joinInfo.getJoinCriteria();
            }

            // A localized join adds "<table>.LOCALE = ? ", or "<table>.LOCALE (+)= ? " for a
            // non-ANSI left outer join; bindLocale fills one value per such join.
            if(m_isLocalized && (joinInfo.isLocalized())) {
                if(joinStr.length() > 0)
                    joinStr+=" AND ";
                
                if(joinInfo.isLeftOuter())  {
                    if(m_connectInfo.useAnsiLOJ())
                        joinStr = joinStr + joinInfo.getTableReference() + ".LOCALE = ? ";  
                    else
                        joinStr = joinStr + joinInfo.getTableReference() + ".LOCALE (+)= ? ";
                }
                else
                    joinStr = joinStr + joinInfo.getTableReference() + ".LOCALE = ? ";
                    
            }

		    FromClause fromClause = new FromClause(joinInfo.getExtObjName(),
			joinInfo.getExtAliasName(), joinStr, 
			joinInfo.isLeftOuter(), joinInfo.showInactive());

		    fromList.add(fromClause);

            joinStr = "";
            firstObject = false;
        }
    
        // The select key clause holds the qualified keys of the tables;
        // SelectOperation.buildOperationString later joins it with the selection criteria, ORDER
        // BY and GROUP BY.
        m_queryOperation = new SelectOperation(selectListSql, fromList, 
                                               m_orderBy, m_groupBy, 
                                               selectWhereKey, m_selectCriteria);

    }

     // Row updates; return true if there is at least one column.
    private boolean generateSetClauses(UpdateOperation op, DsElement hdrElement)
                                               throws DataServicesException {
        String setClauses = "";
        DsElement elem = null;
        boolean state=false;

        // Full-update mode has fixed SET text, so the header counts as changed.
        if(updateAllColumns())
            return true;

        for(int idx=0; idx < hdrElement.getCurrentNumChildren(); idx++) {
            elem = hdrElement.getElementAt(idx);

            if((elem.getType() == DsDataType.HEADER) ||  
                   (elem.getType() == DsDataType.LINK) || 
                   (elem.getType() == DsDataType.LIST))   {   
                break;
            }

            // NAME and PRICE changed give " SET NAME = ?, PRICE = ?". Changed elements without a
            // column name are ignored, and the scan stops at the first nested header, link or
            // list.
            if(elem.isUpdated() && ((elem.getDbColumnName()) != null) ) {
                state=true;
                if(setClauses.length() == 0)
                    setClauses = " SET ";
                else
                    setClauses += ", ";

                setClauses += elem.getDbColumnName() + " = ?";
            }
        }
        op.setSetClauses(setClauses);
        return state;
    }

    /**
     * Returns the comma-separated external field names of the header's keys that getDataMapByName
     * finds no descriptor for under this header, or null when each key has one. Keys PID, from the
     * parent, and ID, an own column, give "PID".
     */
    private String getExternalKey(DataMap hdrMap, int mapIdx) {
    
        String keyString = null;
        KeySpec keySpec;
        DataMap keyMap;
        int idx = 0;
        String hdrName = null;
        keySpec = hdrMap.getKeyAt(idx);
        hdrName = hdrMap.getName();
    
        while(keySpec != null) {
            keyMap = getDataMapByName(keySpec.getSourceElementName(), hdrName, mapIdx);
        
            if(keyMap == null) {
                if(keyString != null)  
                    keyString += ", " + keySpec.getExternalFieldName() ;
                else
                    keyString  = keySpec.getExternalFieldName();
            }
        
            keySpec = hdrMap.getKeyAt(++idx);
        }
    
        return keyString;
    }
    
    /**
     * Builds a WHERE fragment from the root's own values. Each column descriptor of the top header
     * whose element has a non-null, non-default value adds "qualified = ?", joined by AND, e.g.
     * "T.NAME = ? AND T.CITY = ?". Returns null when no value qualifies or the root is null;
     * bindQueryParameters walks the same descriptors to bind the values.
     */
    private String buildSqlQuery(DsElement rootElement)
            throws DataServicesException
    {
        String sqlText = null;
        DataMap colDesc = null;
        int numDesc = 0;
        int idx;
        boolean firstKey = true;
        DsElement keyElem = null;
    
        if(rootElement == null)
            return null;
    
        numDesc = m_descriptors.size();
    
        // Skips leading list or header descriptors: idx stops at the first column descriptor among
        // the first two, or at 2.
        for(idx = 0; idx < 2; idx++) {
            colDesc = (DataMap)m_descriptors.elementAt(idx);
            if((colDesc.getType() != DsDataType.LIST) && (colDesc.getType() != DsDataType.HEADER))
                break;
        }
    
    	// The scan stops at the next list descriptor, so nested lists add no criteria.
    	for( ; idx < numDesc; idx++) {
            colDesc = (DataMap)m_descriptors.elementAt(idx);
    
            if(colDesc == null)
                break;
    
            if(colDesc.getType() == DsDataType.LIST)
               break;  /* only header, no list for join */
        
            keyElem = rootElement.getByName(colDesc.getName());
    
            if (keyElem != null && !keyElem.isDefaultValue() && keyElem.getObjectValue() != null) {   
                if(colDesc.getSourceFieldName() != null) {
                    
                    if (firstKey) {
                        sqlText  = colDesc.getQualifiedSourceField() +  " = ?";
                        firstKey = false;
                    }
            		else {
                        sqlText += " AND " + colDesc.getQualifiedSourceField() + " = ?";
                    }
                }
        	}
        }
        return  sqlText;
    }
      
    
    /**
     * Builds the search statement from the context's DsQuery and sort elements; the query's leaves
     * are queued in m_adhocParams for bindAdhocQueryParams.
     */
    private void buildAdhocQuery(SelectOperation op, DsContext dsContext)
            throws DataServicesException {
    
        String queryExpr = null;
        String orderExpr = null;
        int numIntersects = 0;
    
        DsQuery query = (DsQuery) dsContext.getQuery();
    
    
        if(query != null) {        
            if(log.isDebugEnabled())
                query.debugPrint("DsQueryTree: ", System.out);        
            
            // Reset so ANSI left-outer-join leaves are queued from the front of m_adhocParams.
            m_numAnsiLojParams = 0;
            queryExpr = buildDsQueryExpr(op, query, true);
            
        }
    
        // The ORDER BY text comes from the context's sort elements; with numIntersects at 0 the
        // qualified form is chosen.
        if (dsContext.getSortElementCount() > 0) {
            /**
             * Some databases don't support sort on a column requiring
             * a join to retrieve (Oracle) and some databases don't
             * support sort on a column across an intersection table
             * (Sybase). For the latter, we have to nest the query and
             * must look at the QuerySrvc to see if it supports
             * nesting.
             */
            if(numIntersects == 0 || m_querySrvc.supportsIntersect()) 
                orderExpr = buildDsSortExpr(dsContext, true);
            else
                orderExpr = buildDsSortExpr(dsContext, false);
        }
    
        op.buildOperationString(dsContext, m_connectInfo, m_showInactive,
                                queryExpr, orderExpr);
    
    }
    
    /**
     * Builds SQL for a segment against the first descriptor's table through the SelectOperation
     * made by buildSqlForTable.
     */
    protected String getSqlStringForSegment(String selectCriteria, String externalName, boolean showInactive) {
        String tableName = ((DataMap)m_descriptors.get(0)).getSourceObjectName();
        return ((SelectOperation)this.m_queryOperation).buildOperationStringForSegment(m_connectInfo, selectCriteria, tableName, externalName, showInactive);
    }
    
    /**
     * Recursively turns a DsQuery tree into SQL text and queues each leaf for binding in
     * placeholder order. Inner nodes wrap "(left OP right)" with AND or OR; leaves compare one
     * column; operators 12, 13, 16 and 17 nest another data object's subquery. A leaf moved into
     * the join criteria returns null, and its parent then keeps only the other side.
     */
    protected String buildDsQueryExpr(SelectOperation op, DsQuery query, boolean qualify)
                   throws DataServicesException {
        DataMap mapNode = null;
        String sqlExpr = null, subSqlExpr = null;
        String colName = null;
        String sqlOp = null;
        String elemName = null;
        SqlDataObject subDataObj = null;
    
        boolean isAnsiLeftOuterEq = false;
        String correlatedSubQueryKey = null;
    
        int operator = query.getOperator();
        // For a subquery, the compared column is resolved first, qualified when asked, and serves
        // as the outer side of a correlated subquery; the other data object comes from the
        // DataManager for this connection.
        if(operator == 12 || operator == 13
           || operator == 16
           || operator == 17)
            {   
            // subquery: the element is compared against the result of another data object
            elemName = query.getElementName();
            if(elemName == null) {
                String[] args = new String[2];
                args[0] = elemName;
                args[1] = m_name;
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_INVALID_FIELD_NAME_IN_DSQUERY"), args));
            }
            mapNode = getDataMapByName(elemName, 0);
            if (mapNode == null){
                String[] args = new String[2];
                args[0] = elemName;
                args[1] = m_name;
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_QUERY_ELEMENT_NOT_FOUND"), args));
            }
            if (qualify)
                sqlExpr = mapNode.getQualifiedSourceField();
            else 
                sqlExpr = mapNode.getSourceFieldName();

            correlatedSubQueryKey = sqlExpr;
            subDataObj = (SqlDataObject) m_dataMgr.getDataObject(query.getSubqueryDataObjName(), m_connectInfo, false, null);

            // 16 and 17 give EXISTS and NOT EXISTS. 12 and 13 give EXISTS and NOT EXISTS when the
            // manager asks for them, and otherwise "col IN (SELECT" and "col NOT IN (SELECT".
            if(operator == 16)
                sqlExpr = " EXISTS ( SELECT ";
            else if(operator == 17)
                sqlExpr = " NOT EXISTS ( SELECT ";
            else if(m_dataMgr.useExistsSubQueries()) {
                if(operator == 12)
                    sqlExpr = " EXISTS ( SELECT ";
                else
                    sqlExpr = " NOT EXISTS ( SELECT ";
            }
            else if(operator == 12)
                sqlExpr += " IN (SELECT ";
            else
                sqlExpr += " NOT IN (SELECT ";

            if(query.hasQueryHint())
                sqlExpr += query.getQueryHint();

            // Without EXISTS the result reads like "T.ID IN (SELECT r FROM S s WHERE s.ACTIVE_FLAG
            // = 'Y' AND  (x = ?)) ", r being the return column. The subobject's leaves are
            // appended to this object's queue after the leaves already in it.
            sqlExpr += subDataObj.buildSubQueryExpr(op, m_querySrvc, query, qualify, correlatedSubQueryKey) + ") ";
            m_adhocParams.addAll(subDataObj.getAdhocParams());
            }
        else {
            if (!query.isFinal()) { /// is not a leaf node, recur on left node
                subSqlExpr = buildDsQueryExpr(op, query.getLeft(), qualify);
                if (subSqlExpr != null)
                {
                        sqlExpr = " (" + subSqlExpr;
                }
            }
            switch( query.getOperator() ) {
                case 0:
                    sqlOp = " AND " ;
                    break;
                case 1:
                    sqlOp = " OR ";
                    break;
                // Operator 2 closes the left side and returns; no right side is read for it.
                case 2:
                    sqlExpr += ") ";
                    return( sqlExpr );
                case 3:
                // Equality, 3 and 4, and inequality, 5 and 15, switch to IN and NOT IN when the
                // leaf carries several values.
                case 4:           
                    if ( query.getValueCount() > 1 )
                        sqlOp = " IN (";
                    else
                        sqlOp = " = " ;
                    break;
                case 5: 
                case 15:
                    if( query.getValueCount() > 1 )
                        sqlOp = " NOT IN (" ;
                    else
                        sqlOp = " != " ;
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
                // With ANSI outer joins the leaf is written with "=" and later moved into the join
                // criteria; otherwise the "(+)=" form stays in the WHERE.
                case 14:    
                    if(m_connectInfo.useAnsiLOJ()) {
                        isAnsiLeftOuterEq = true;
                        sqlOp = " = " ;
                    }
                    else
                        sqlOp = " (+)= " ;
                        
                    break;
            }
    
            if(!query.isFinal()) { /// is not a leaf node, recur on right node
                subSqlExpr = buildDsQueryExpr(op, query.getRight(), qualify);
                if ( subSqlExpr != null ){
                    // Leaves A and B under AND give " ( (A = ?) AND  (B = ?)) ".
                    if (sqlExpr == null)
                        sqlExpr =  subSqlExpr;
                    else 
                        sqlExpr += sqlOp + subSqlExpr + ") ";
                }
                else if (sqlExpr != null)
                    sqlExpr += ") ";
            }
            else { /// query is a leaf node, get the element column name and value
                elemName = query.getElementName();
    
                // A leaf without an element name fails with a RuntimeException carrying the
                // printed query tree.
                if(elemName == null) {
                    ByteArrayOutputStream bbuf = new ByteArrayOutputStream();
                    query.debugPrint("SqlDataObject, null elemName, ",new PrintStream(bbuf));
                    throw new RuntimeException(bbuf.toString());
                }
                mapNode = getDataMapByName(elemName, 0);
                if (mapNode == null){
                    String[] args = new String[2];
                    args[0] = elemName;
                    args[1] = m_name;
                    throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_QUERY_ELEMENT_NOT_FOUND"), args));
                }
                if (qualify)
                    colName = mapNode.getQualifiedSourceField();
                else 
                    colName = mapNode.getSourceFieldName();
                // A leaf starts with " (" and its column. For operators 4 and 15 on a string
                // column, when the service's function 0 has text, the column is written as that
                // text, the column and ")"; otherwise as the plain column.
                sqlExpr = " (";
                // A null among the values becomes IS NULL for operators 3 and 4 and IS NOT NULL
                // for 5 and 15; any other operator raises CMGT_E_INVALID_USE_OF_NULL. With further
                // values the two parts are joined by OR, e.g. " ( (C IS NULL )  OR  (C = ?)) ".
                if (query.hasNullValue()) {
                
                    if (query.getOperator() != 3 && query.getOperator() != 4)
                    {
                        if (query.getOperator() != 5 && query.getOperator() != 15)
                        {
                            String[] args = new String[1];
                            args[0] = elemName;
                            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_INVALID_USE_OF_NULL"), args));
                        }	
                        else
                        {
                            sqlExpr += colName + " IS NOT NULL " + ") ";
                        }
                    }
                    else {
                        sqlExpr += colName + " IS NULL " + ") ";
                    }
                    
                
                    if(query.getValueCount() == 0)
                        return ( sqlExpr );
                    else
                        sqlExpr = " (" + sqlExpr + " OR " + " (";
                }
                        
                /// need to search for multiple values
                if ( (query.getOperator() == 4 || query.getOperator() == 15) && 
                    mapNode.getType()== DsDataType.STRING && !m_querySrvc.getFunction(0).equals(""))
                    sqlExpr += m_querySrvc.getFunction(0) + colName + ") ";
                else
                    sqlExpr += colName;
                		
                // Up to 1000 values give "C IN ( ?, ?, ?) ) ", one placeholder per value.
                if ( query.getValueCount() > 1 && query.getValueCount() <= 1000) {
                    sqlExpr += sqlOp + " ?";
                    for (int idx = 1; idx < query.getValueCount(); idx++)
                        sqlExpr += ", ?";
                    sqlExpr += ") ) ";
                }
                else if(query.getValueCount() > 1000)
                {
                    log.warn("More than 1000 elements have been passed in the list");
    
                    // Beyond 1000, the values are split into chunks of 1000 plus a remainder: 2500
                    // values give mod 2 and remaining 500. Operator 3 yields "C IN (1000) OR C IN
                    // (1000) OR C IN (500)", and operator 5 joins its chunks with AND ... NOT IN.
                    // The placeholder count still equals the value count, so binding needs no
                    // change.
                    int mod = query.getValueCount()/1000;
                    int remaining = query.getValueCount() - (mod * 1000);
                    boolean first = true;
                    
                    for(int i=0; i < mod; i++)
                    {
                        if(first)
                        {
                            first = false;
    
                            sqlExpr += sqlOp + " ?";
                            for (int idx = 1; idx < 1000; idx++)
                                sqlExpr += ", ?";
                            sqlExpr += ") ";
                        }                    
                        else
                        {
    
                            if(3 == query.getOperator() )
                            {
                                sqlExpr += " OR " + colName + " IN (" + " ?";
                                for (int idx = 1; idx < 1000; idx++)
                                    sqlExpr += ", ?";
                                sqlExpr += ") ";
                            }
                            else if( 5 == query.getOperator() )
                            {
                                sqlExpr += " AND " + colName + " NOT IN (" + " ?";
                                for (int idx = 1; idx < 1000; idx++)
                                    sqlExpr += ", ?";
                                sqlExpr += ") ";
                            }
                        }
                    }
    
                    if(remaining > 0)
                    {
                        if(3 == query.getOperator() )
                        {
                            sqlExpr += " OR " + colName + " IN (" + " ?";
                            for (int idx = 1; idx < remaining; idx++)
                                sqlExpr += ", ?";
                            sqlExpr += ") ";
                        }
                        else if( 5 == query.getOperator() )
                        {
                            sqlExpr += " AND " + colName + " NOT IN (" + " ?";
                            for (int idx = 1; idx < remaining; idx++)
                                sqlExpr += ", ?";
                            sqlExpr += ") ";
                        }
                    }
                    sqlExpr+=  ") ";
                }
                else if (query.getDataType() == DsDataType.STRING) {
                    // CONTAINS puts the operator in front: " CONTAINS (C, ?)>0 ".
                    if (query.getOperator() == 11)
                        sqlExpr = sqlOp + sqlExpr + ", ?)>0 ";
                    else {
                        // A string value using wildcards turns the comparison into LIKE, whatever
                        // the operator was.
                        if (query.usesWildCard())
                            sqlOp = " LIKE ";
                        sqlExpr += sqlOp + "?)";
                    }
                }
              
                else  {
                    sqlExpr += sqlOp + "?)";
                }
        
                if(query.hasNullValue())
                    sqlExpr += ") ";
        
                // An ANSI left-outer-join leaf goes into its table's join criteria, and its query
                // is queued at m_numAnsiLojParams, ahead of the WHERE leaves; other leaves are
                // appended. With no operation, as for DsUpdate, the literal message text is
                // returned in place of SQL.
                if(isAnsiLeftOuterEq) {
                    if(op != null) {
                        op.addJoinCriteria(mapNode.getSourceObjectName(), sqlExpr);
                        m_adhocParams.add(m_numAnsiLojParams++, query);
                        sqlExpr = null;
                    }
                    else
                        sqlExpr = "LEFT OUTER JOIN not supported for DsUpdate";
                }
                else 
                    m_adhocParams.add(query);
            }
    
        }
        	
        return ( sqlExpr );
    } 

    /**
     * Builds "<return column> FROM <table> [alias] WHERE ..." for another data object's subquery.
     * The return column is the given return element, or else the first key found among the
     * descriptors. A name with no descriptor is matched against the first two keys of each
     * descriptor, and when nothing fits, an explanatory text is returned in place of SQL.
     */
    private String buildSubQueryExpr(SelectOperation op, DataService srvc,
                                       DsQuery query, boolean qualify,
                                       String  correlatedSubQueryKey)
                   throws DataServicesException {
        String subqueryStr = null;
        String returnElement = null;
        DataMap dataMap = null;
        KeySpec key = null;
    
        boolean useCorrSubQry = false;
        boolean keyFound = false;
    
        int operator = query.getOperator();
    
        // A correlated subquery is used when the manager asks for correlated or EXISTS subqueries
        // or the operator is 16 or 17; it adds "<return column> = <outer column>", tying the
        // subquery to the outer row.
        if(m_dataMgr.needCorrelatedSubQueries() || m_dataMgr.useExistsSubQueries()
           || (operator ==  16) 
           || (operator ==  17))
            useCorrSubQry = true;
    
    
        // the subquery binds through the caller's query service
        m_querySrvc = srvc;
    
        returnElement = query.getReturnElement();
    
        if(returnElement == null) {
            for(int idx=0; idx < m_descriptors.size(); idx++) {
                dataMap = (DataMap) m_descriptors.elementAt(idx);
                if((key = dataMap.getKeyAt(0)) != null )
                    break;
            }
    
            if(key == null) {
                return " Bad Subquery - No Key Found ";
            }
            if( qualify )
                returnElement = key.getExternalQualifiedName();
            else
                returnElement = key.getExternalFieldName();
        }
            
            
        else {
            dataMap = getDataMapByName(returnElement, 0);
    
            if(dataMap == null) {
                for(int idx=0; idx < m_descriptors.size(); idx++) {
                    dataMap = (DataMap) m_descriptors.elementAt(idx);
                    key = null; 
                    if((key = dataMap.getKeyAt(0)) != null ) {
                        if(returnElement.equals(key.getSourceElementName())) {
                            keyFound = true;
                            if( qualify )
                                returnElement = key.getExternalQualifiedName();
                            else
                                returnElement = key.getExternalFieldName();
                            break;
                        } else if ((key = dataMap.getKeyAt(1)) != null) {
                            if(returnElement.equals(key.getSourceElementName())) {
                                keyFound = true;
                                if( qualify )
                                    returnElement = key.getExternalQualifiedName();
                                else
                                    returnElement = key.getExternalFieldName();
                                break;
                            }
                        }
                    }
                }
                if(!keyFound)
                    return " Bad Subquery - return element not found ";
            }
            else {
                if( qualify )
                    returnElement = dataMap.getQualifiedSourceField();
                else
                    returnElement = dataMap.getSourceFieldName();
            }
        }
    
        subqueryStr = returnElement + " FROM " + dataMap.getSourceObjectName();  
    
        if(qualify && dataMap.getSourceAlias() != null)
            subqueryStr += " " + dataMap.getSourceAlias();
            
        subqueryStr +=  " WHERE ";
    
        // With the active flag in use and inactive rows hidden, "ACTIVE_FLAG = 'Y' AND " is added,
        // qualified by alias or table name when qualify is set.
        if(DataManager.getDM().useActiveFlag() && !query.showInactive()) {
            if(qualify) {
                if(dataMap.getSourceAlias() != null)
                    subqueryStr += dataMap.getSourceAlias() + '.';
                else
                    subqueryStr += dataMap.getSourceObjectName() + '.';
            }
    
            subqueryStr += "ACTIVE_FLAG = 'Y' AND ";
    
        }
    
        if(useCorrSubQry) {
            // not using keyFound right now
        
            String correlatedSQ = returnElement + " = " + correlatedSubQueryKey;
            subqueryStr += correlatedSQ + " AND ";
        }
    
        // The subquery's condition is the left child of the query node; its leaves go into this
        // subobject's m_adhocParams, which the caller then takes over.
        subqueryStr += buildDsQueryExpr(op, query.getLeft(), qualify);
    
        // The borrowed service is cleared again, so this instance neither frees nor reuses the
        // caller's service.
        m_querySrvc = null; 
    
        return subqueryStr;
    
    }  
    /**
     * NAME ascending and DATE descending give " ORDER BY T.NAME ASC, T.DATE DESC". The trailing ",
     * " is cut, or kept and followed by m_orderBy when one is configured. A sort element with no
     * field or an unknown one raises an error naming it.
     */
    private String buildDsSortExpr(DsContext dsContext, boolean qualify)
        throws DataServicesException {
        
        DataMap mapNode = null;
        DsSortElement sortElem = null;
        String orderExpr = " ORDER BY ";
         
        for (int idx = 0; idx < dsContext.getSortElementCount(); idx += 1) {
            sortElem = dsContext.getSortElementAt( idx );
            if (sortElem != null) {
                /**
                 * Sort by field must be specified.
                 */
                if (sortElem.getSortBy() == null) {
                    String[] args = new String[2];
                    args[0] = sortElem.getSortBy();
                    args[1] = m_name;
                    throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_SORT_FIELD_CANNOT_BE_NULL"),args));
                }
                mapNode = getDataMapByName(sortElem.getSortBy(),
                                             0);
                if (mapNode == null){
                    String[] args = new String[2];
                    args[0] = sortElem.getSortBy();
                    args[1] = m_name;
                    throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_QUERY_ELEMENT_NOT_FOUND"),args));
                }
		 
                if (qualify)
                    orderExpr += mapNode.getQualifiedSourceField();
                else 
                    orderExpr += mapNode.getSourceFieldName();
                if( sortElem.isAscending() ) 
                    orderExpr += " ASC, ";
                else
                    orderExpr += " DESC, ";
            }
        }
    
        if(m_orderBy != null)
            return  orderExpr + m_orderBy;
        else
            return  orderExpr.substring(0, (orderExpr.length() - 2));
    }    // end buildDsSortExpr
    
    
    
    /**
     * Binds the queued leaves from paramIdx on, removing each from the front of m_adhocParams, and
     * returns the next free index. A Locale leaf on a localized object also writes its value into
     * positions 1 to m_numLocaleJoins, or overrides the locale on subtype 2 outside JDBC and ODBC;
     * its value is then bound in turn like any other.
     */
    private int bindAdhocQueryParams(DsContext context, Operation op, int paramIdx) throws DataServicesException { 
    
        int numParams;
        DataMap mapNode = null;
        DsQuery query=null;
    
        numParams = m_adhocParams.size();
        Metadata md = null;
        
        while(numParams-- > 0) {
    
            query = (DsQuery)m_adhocParams.remove(0);
    
            if ((m_isLocalized) && 
                (query.getElementName() != null) &&
                (query.getElementName().compareTo(LOCALE) == 0)) {
    

                if(m_connectInfo.isJDBC() || m_connectInfo.isODBC() || 
                                         (m_connectInfo.getSrvcSubType()!= 2)) {              
                    for(int idx = 1; idx <= m_numLocaleJoins; idx++)
        	            setParameter(context, m_querySrvc, op, idx,
                            9, query.getValueAt(0), false);
                }
                else 
                    op.overrideLocale(context.getLocaleString(), (String) query.getValueAt(0));
            }
    
            /**
            * Finally, bind the values in the values list.
            */
            for(int valIdx=0; valIdx < query.getValueCount(); valIdx++) {
    
                // With string conversion on, a string value is converted to the column's type
                // taken from its DataMap metadata, or from the manager's metadata for unmapped
                // names, defaulting to 9. Type 6 binds a BigDecimal, 7 a Double and 8 a Long, so
                // "12.50" for a type-6 column is bound as BigDecimal 12.50. A non-numeric string
                // raises DataServicesException.
                if ((query.getDataType() == DsDataType.STRING) && m_dataMgr.convertDsQueryStrings()) {
                    mapNode = getDataMapByName(query.getElementName(), 0);
                    if (mapNode == null)
                        md = m_dataMgr.getMetaData(query.getElementName());
                    else
                        md = mapNode.getMetadata();
                        
                    int dataType = 9;
                    if (md != null)
                        dataType = md.getDataType();
                                                
                    try {
                        switch (dataType) {
                            case 6:
                                if (m_dataMgr.dumpStackOnStringConvert()) {
                                    String warnString = "Converted String to BigDecimal for DsQuery Parameter: " +
                                                        query.getElementName() + " at index: " + Integer.toString(paramIdx);
                                    log.warn(warnString);
                                    Throwable thrw = new Throwable(warnString);
                                    thrw.printStackTrace();
                                }
                                BigDecimal bdVal = new BigDecimal((String)query.getValueAt(valIdx));
                                setParameter(context, m_querySrvc, op, paramIdx++, dataType, bdVal, false);                                                    
                                // continue skips the plain bind below for this value; break, for
                                // type 9 without encryption, and any other type fall through to
                                // it.
                                continue;
                            case 7:
                                if (m_dataMgr.dumpStackOnStringConvert()) {
                                    String warnString = "Converted String to Double for DsQuery Parameter: " +
                                                        query.getElementName() + " at index: " + Integer.toString(paramIdx);
                                    log.warn(warnString);
                                    Throwable thrw = new Throwable(warnString);
                                    thrw.printStackTrace();
                                }
                                Double dblVal = new Double((String)query.getValueAt(valIdx));
                                setParameter(context, m_querySrvc, op, paramIdx++, dataType, dblVal, false);                                                    
                                continue;
                            case 8:
                                if (m_dataMgr.dumpStackOnStringConvert()) {
                                    String warnString = "Converted String to Long for DsQuery Parameter: " +
                                                        query.getElementName() + " at index: " + Integer.toString(paramIdx);
                                    log.warn(warnString);
                                    Throwable thrw = new Throwable(warnString);
                                    thrw.printStackTrace();
                                }
                                Long longVal = new Long((String)query.getValueAt(valIdx));
                                setParameter(context, m_querySrvc, op, paramIdx++, dataType, longVal, false);                                                    
                                continue;
                            // String columns marked one-way or two-way encrypted are matched
                            // against the encrypted form of the search value.
                            case 9:
                                String strVal = null;
                                if (mapNode != null) {
                                    if (mapNode.isOneWayEncrypted()) {
                                        strVal = new String(m_dataMgr.encryptOneWay((String)query.getValueAt(valIdx)));
                                        setParameter(context, m_querySrvc, op, paramIdx++, dataType, strVal, false);
                                        continue;
                                    }
                                    else if (mapNode.isTwoWayEncrypted()) {
                                        strVal = new String(m_dataMgr.encryptTwoWay((String)query.getValueAt(valIdx)));
                                        setParameter(context, m_querySrvc, op, paramIdx++, dataType, strVal, false);
                                        continue;
                                    }
                                }
                                break;
                        }
                    }
                    catch (NumberFormatException numEx) {
                        log.error("Error converting String to numeric for DsQuery Parameter: " +
                                                    query.getElementName() + " at index: " + Integer.toString(paramIdx));
                        throw new DataServicesException(numEx);
                    }
                }
                setParameter(context, m_querySrvc, op, paramIdx++,
                   query.getDataType(), query.getValueAt(valIdx), false);
            }
        }
        return paramIdx;
    }
    
    /**
     * Binds values for the text buildSqlQuery produced, walking the same top-header descriptors
     * and stopping at the next list. For procedures it binds inputs with values and outputs as
     * null output slots. A descriptor without a value still takes a null slot when it is an output
     * or the service subtype is 2, keeping the call's positions aligned.
     */
    private void bindQueryParameters(DsContext context,Operation op, DsElement rootElement, int paramIdx)
        throws DataServicesException 
    {
        DataMap colDesc = null;
        int numDesc = 0;
        int idx;
        DsElement keyElem = null;
    
        if(rootElement == null)
            return;
    
        numDesc = m_descriptors.size();
    
        for(idx = 0; idx < 2; idx++) {
            colDesc = (DataMap)m_descriptors.elementAt(idx);
            if((colDesc.getType() != DsDataType.LIST) && (colDesc.getType() != DsDataType.HEADER))
                break;
        }

        // an Oracle stored procedure returning a result set needs its
        // anonymous cursor bound as the first (output) parameter
        if (op.isSQLStoredProcOperation() && m_connectInfo.isOracle() && op.usesResultSet())
            setParameter(context, m_querySrvc, op, paramIdx++,
                                   13, null, OUT_PARAM);
    
        for( ; idx < numDesc; idx++) {
            colDesc = (DataMap)m_descriptors.elementAt(idx);
    
            if(colDesc == null )
                break;
    
            if(colDesc.getType() == DsDataType.LIST)
               break;  // only header, no list for join
    
            keyElem = rootElement.getByName(colDesc.getName(), 0, true,false);
    
            if (keyElem != null && !keyElem.isDefaultValue() 
                && keyElem.getObjectValue() != null) {   
                if(colDesc.getSourceFieldName() != null) {
                    if(op.isSQLStoredProcOperation()) {
                        if(colDesc.isStoredProcInputParam())
                       	     setParameter(context, m_querySrvc, op, paramIdx++,
                                   colDesc.getType(), keyElem.getObjectValue(), false);
                        else if( colDesc.isStoredProcOutputParam()){ 
                       	     setParameter(context, m_querySrvc, op, paramIdx++,
                                   colDesc.getType(), null, OUT_PARAM);
                        }
                    }
                    else {
                        setParameter(context, m_querySrvc, op, paramIdx++,
                                                keyElem.getType(), keyElem.getObjectValue(), false);
                    }
                }
            }
            else if(op.isSQLStoredProcOperation() && 
            	    (colDesc.isStoredProcOutputParam() || (m_connectInfo.getSrvcSubType() == 2)))
                        setParameter(context, m_querySrvc, op, paramIdx++,
                             colDesc.getType(), null,
                             colDesc.isStoredProcOutputParam()); 
                        
        }
    }
    
    
    
    /**
     * Builds "key = ?" criteria for a link restore from the keys of the first header descriptor:
     * index 0, or 1 when 0 is a list. Each key is looked up on the link element itself and, under
     * its join name, on the parent, climbing ancestors until a value turns up; a key with no value
     * anywhere is skipped. Stored procedures get no text, and null parent values under join pairs
     * add "key IS NULL".
     */
    private String buildLinkParameters(boolean  isStoredProc, HashMap joinKeyPairs, DsElement linkElement)
                                    throws DataServicesException {
    
        DataMap colDesc = null;
        DsElement keyElem = null;
        DsElement parent = null;
        DsElement localKeyElem = null;
        Object localValue = null;
        String paramStr = null;
        
            
        if(linkElement == null)
            return null;
    
        colDesc = (DataMap)m_descriptors.elementAt(0);
    
        if( colDesc.getType() == DsDataType.HEADER)
            colDesc = (DataMap)m_descriptors.elementAt(0);
        else
            colDesc = (DataMap)m_descriptors.elementAt(1);
    
        KeySpec keySpec = colDesc.getKeyAt(0);
    
        parent = linkElement.getParent();
        if(parent == null) {
            parent = linkElement;
        }
        // Each key is looked for from the link's parent up; a key found or given up on higher up
        // does not move the search of the next one (a grandchild link's keys are its parent's).
        DsElement start = parent;
    
        int keyIdx = 1;
    
        while(keySpec != null) {
    
            localKeyElem = linkElement.getByName(keySpec.getSourceElementName(), 0, false, false);
    
            if(localKeyElem != null) 
                localValue = localKeyElem.getObjectValue();
            String parentJoinKeyName = null;
            
            // When join pairs are given, the key's name on the parent side comes from them;
            // otherwise the key's own name is used.
            if(joinKeyPairs != null && joinKeyPairs.size() > 0 ) 
                parentJoinKeyName = (String) joinKeyPairs.get(keySpec.getSourceElementName());
            else
                parentJoinKeyName = keySpec.getSourceElementName();
     
            if( colDesc.getType() == DsDataType.HEADER) 
                keyElem = parent.getByName(parentJoinKeyName, 0, false, true);
            else 
                keyElem = parent.getByName(parentJoinKeyName, 0, true, true);
    

            if( joinKeyPairs != null &&  joinKeyPairs.size() > 0 
                && ( keyElem != null && keyElem.getObjectValue() == null && !isStoredProc)) {
                    if(paramStr == null) 
                        paramStr =  keySpec.getExternalQualifiedName() + " IS NULL ";
                    else 
                        paramStr += " AND " + keySpec.getExternalQualifiedName() + " IS NULL ";
            }
             
            // A value on the parent chain or on the link itself counts, and the search for the
            // next key restarts at the link's parent.
            if ((keyElem != null && (keyElem.getObjectValue() != null))
                 || (localKeyElem != null && localValue != null)) {
                    if( !isStoredProc) {
                            if(paramStr == null) 
                                paramStr =  keySpec.getExternalQualifiedName() + " = ?";
                            else 
                                paramStr += " AND " + keySpec.getExternalQualifiedName() + " = ?";
                    }
                
                keySpec = colDesc.getKeyAt(keyIdx);
                parent = start;
            }
            else if (parent.getParent() != null) { 
                // keyIdx names the next key to fetch; climbing decrements it and the shared
                // increment restores it, so the same key is retried one level up. With keys A and
                // B and A on the grandparent, pass 1 climbs, and pass 2 finds A and fetches B at
                // index 1, leaving keyIdx at 2.
                keyIdx--;
                parent = parent.getParent();
            }
            else  {
                keySpec = colDesc.getKeyAt(keyIdx);
                parent = start;
            }
            keyIdx++;
        }
        return paramStr;
    }

    
    /**
     * Binds the values for buildLinkParameters' criteria by the same walk, so values land in the
     * order the "= ?" terms were written. An own key that disagrees with the parent's raises
     * CMGT_E_BO_SHARED_KEY_MISMATCH_PARENT_CHILD, and an empty own key is filled from the parent.
     * For procedures the output slots of the column descriptors are bound after the keys.
     */
    private boolean bindLinkParameters(DsContext context, Operation op, 
                                       HashMap joinKeyPairs, DsElement linkElement, int paramIdx)
                                         throws DataServicesException {
    
        DataMap colDesc = null;
        DsElement keyElem = null;
        DsElement parent = null;
        DsElement localKeyElem = null;
        Object localValue = null;
        boolean keyFound = false;
    
        int numDesc = 0;   
        int idx = 0;
        String parentJoinKeyName = null;

        if(linkElement == null)
            return false;
    
        colDesc = (DataMap)m_descriptors.elementAt(0);
    
        if( colDesc.getType() == DsDataType.HEADER)
            colDesc = (DataMap)m_descriptors.elementAt(0);
        else
            colDesc = (DataMap)m_descriptors.elementAt(1);
    
        KeySpec keySpec = colDesc.getKeyAt(0);
    
        parent = linkElement.getParent();
        if(parent == null) {
            parent = linkElement;
        }
        // Each key is looked for from the link's parent up; a key found or given up on higher up
        // does not move the search of the next one (a grandchild link's keys are its parent's).
        DsElement start = parent;
    
        int keyIdx = 1;
    
        while(keySpec != null) {
    
            localKeyElem = linkElement.getByName(keySpec.getSourceElementName(), 0, false, false);
    
            if(localKeyElem != null) 
                localValue = localKeyElem.getObjectValue();
            
            if(joinKeyPairs != null && joinKeyPairs.size() > 0) 
                parentJoinKeyName = (String) joinKeyPairs.get(keySpec.getSourceElementName());
            else
                parentJoinKeyName = keySpec.getSourceElementName();


            if( colDesc.getType() == DsDataType.HEADER) 
                keyElem = parent.getByName(parentJoinKeyName, 0, false, true);
            else 
                keyElem = parent.getByName(parentJoinKeyName, 0, true, true);
            
    
            if(keyElem != null && keyElem.getObjectValue() != null) {
    
                if(localKeyElem != null) {
                    if( (localValue != null) && (keyElem != null 
                        && !(localValue.equals(keyElem.getObjectValue())))) {
                        String[] args = new String[5];
                        args[0] = keySpec.getSourceElementName();
                        args[1] = parent.getName();
                        args[2] = keyElem.getObjectValue().toString();
                        args[3] = linkElement.getName();
                        args[4] = localValue.toString();
                        throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_BO_SHARED_KEY_MISMATCH_PARENT_CHILD"),args));
                    }
                    if(localValue == null)
                        localKeyElem.setObjectValue(keyElem.getObjectValue());
                }

                // A Locale key on a localized object is written to positions 1 to
                // m_numLocaleJoins, overriding what bindLocale bound there, and takes no position
                // of its own; on subtype 2 outside JDBC and ODBC the operation's locale is
                // overridden instead.
                if (m_isLocalized &&
                    (keyElem.getName().compareTo(LOCALE) == 0)) {

                    if(m_connectInfo.isJDBC() || m_connectInfo.isODBC() 
                        || (m_connectInfo.getSrvcSubType()!= 2)) {
        
                        for(int idx2 = 1; idx2 <= m_numLocaleJoins; idx2++)
        	                setParameter(context, m_querySrvc, op, idx2,
                                keyElem.getType(), keyElem.getObjectValue(), false);
                    }
                    else {
                        op.overrideLocale(context.getLocaleString(), keyElem.getStringValue());
                    }
                }
                else {
                    setParameter(context, m_querySrvc, op, paramIdx++,
                         	keyElem.getType(), keyElem.getObjectValue(), false);
                }
        
                keyFound = true;
                keySpec = colDesc.getKeyAt(keyIdx);
                parent = start;
            }
            else if (localKeyElem != null && localValue != null) {
                setParameter(context, m_querySrvc, op, paramIdx++,
                        localKeyElem.getType(), localValue, false);
    
                keySpec = colDesc.getKeyAt(keyIdx);
                parent = start;
            }
            else if (parent.getParent() != null) { 
                keyIdx--;
                parent = parent.getParent();
            }
            else  {
                keySpec = colDesc.getKeyAt(keyIdx);
                parent = start;
            }
            keyIdx++;
        }
    
        if (!op.isSQLStoredProcOperation())
            return keyFound;
    
        numDesc = m_descriptors.size();
    
        // Procedure output slots: column descriptors after the one or two leading list or header
        // descriptors are bound as null outputs in order, up to the next list or header.
        for(idx = 0; idx < 2; idx++) {
            colDesc = (DataMap)m_descriptors.elementAt(idx);
            if((colDesc.getType() != DsDataType.LIST) && (colDesc.getType() != DsDataType.HEADER))
                break;
        }
    
        for( ; idx < numDesc; idx++) {
            colDesc = (DataMap)m_descriptors.elementAt(idx);
    
            if(colDesc == null )
                break;
    
            if((colDesc.getType() == DsDataType.LIST) || (colDesc.getType() == DsDataType.HEADER))
               break;  // only header, no list for join
    
            if(colDesc.isStoredProcOutputParam() && op.isSQLStoredProcOperation())
                 setParameter(context, m_querySrvc, op, paramIdx++,
       	                    colDesc.getType(), null, OUT_PARAM);
    
        }
        return keyFound;
    
    }
    
    /**
     * Binds one locale string of type 9 per localized join from paramIdx on and returns the next
     * free index; a non-localized object gets paramIdx back untouched. The value is the link
     * element's Locale, or else the context's locale cached in m_localeStr. Two localized joins
     * starting at index 1 bind positions 1 and 2 and return 3.
     */
    private int bindLocale( DsContext  context, Operation op, DsElement linkElement, int paramIdx) 
    throws DataServicesException {
        String boundLocale = null;
        DsElement localeElem = null;

        if(!m_isLocalized)
            return paramIdx;

        if(linkElement != null) {
            localeElem = linkElement.getByName(LOCALE);
            if (localeElem != null)
                boundLocale = localeElem.getStringValue();
        }
        if(boundLocale == null) {
            if (m_localeStr == null)
                m_localeStr = context.getLocaleString();            
            boundLocale = m_localeStr;
        }

        for(int idx = 0; idx < m_numLocaleJoins; idx++)
                    setParameter(context, m_querySrvc, op, paramIdx++,
                            9, boundLocale, false);
    
        return paramIdx;
    }


    /**
     * Reads the cursor row by row into a DsElement tree: a new root built from descriptor 0, or
     * linkElement for a link. In each row, column values go under the current element, and nested
     * headers and lists open children under the ancestor named as their parent. Row limits, paging
     * into the result cache and per-row read checks decide how many rows are kept.
     */
    DsElement processResults( DsContext dsContext, 
                                              Operation op, DsElement linkElement) 
    throws DataServicesException {
    
        DsElement element;
        DsElement hdrElement = null;
        DsElement results = null;
        boolean repeats = false;
        int numDesc = 0;
        int pageResultCount = 0;
        int totalResultCount = 0;
        Object newValue = null;
        DataMap colDesc = null;
        ResultCacheEntry rsCacheEntry = null;
        int  maxResults = dsContext.getMaxResults();
        int maxPaginatedResults = dsContext.getMaxPaginatedResults();
        int numPerPage = dsContext.getNumPerPage();
        boolean parentChanged = false;
        boolean keyFound = true;
        boolean foundRow = true;
        boolean isPaginated = false;
    
        // Continuing a paged result: the cursor already stands on the row that ended the first
        // page, so that row is read without a nextRow call, and the total count resumes at
        // numPerPage + 1.
        if(dsContext.isRestoreToCache()) { 
            rsCacheEntry = dsContext.getCacheEntry(false);
            totalResultCount = numPerPage + 1;
        } else {
            foundRow  = ((SqlDataInterface)m_querySrvc).nextRow(m_queryOperation);
        }
                
        m_moreResults = false;
        numDesc = m_descriptors.size();
    
        if(linkElement == null) {
            colDesc = (DataMap)m_descriptors.elementAt(0);
            element = new DsElement(dsContext, colDesc, null, null);
        }
        else {
            colDesc = linkElement.getDataMap();
            element = linkElement;
        }
    
        // Repetition and paging apply only when the top descriptor is a list; a numPerPage of -1
        // leaves paging off.
        if(colDesc.getType() == DsDataType.LIST) {
            repeats = true;
            if (numPerPage > -1)
                isPaginated = true;
        }
    
        results = element;
           
        while( foundRow) {
        SQLStat.inc(2);
    
        pageResultCount++;
        totalResultCount++; 
    
        // With maxResults 100, the 101st row sets m_moreResults and stops the fetch before its
        // columns are read. Paged reads use maxPaginatedResults instead, and a shutdown request
        // stops them at once with more results reported.
        if ( isPaginated)  { 
            if ( m_shutdown )  { 
            m_moreResults = true;
            m_shutdown  = false; 
            break;
            }
            else if (( maxPaginatedResults > -1 ) && (totalResultCount > maxPaginatedResults)) {
                m_moreResults = true;
                break;
            }
        }
        else if ( ( maxResults > -1 ) && (totalResultCount > maxResults)) { 
            m_moreResults = true;
            break;
        }
       
        // With numPerPage 10, rows 1 to 10 are built and row 11 finds pageResultCount at 11. A
        // first pass stores the page in a new cache entry, lets the DataManager restore the rest
        // and returns the first page. A continuing pass stores the page, prunes the children back
        // to the header and counts row 11 as the first of the next page.
        if(isPaginated  && pageResultCount > numPerPage) { 
        
            if(!dsContext.isRestoreToCache())
                rsCacheEntry = dsContext.getCacheEntry(true);
    
            rsCacheEntry.addCacheFile(dsContext.getDataBean(), results);
            
            if(!dsContext.isRestoreToCache()) {
                // this rolls up header and details for one cache file
                m_dataMgr.restoreToCache(dsContext);  
                m_moreResults = true;
                m_dataMgr.updateQueryFirstPageStats(m_name, m_startTime, 
                pageResultCount,op.getSqlString());
                // start another count for the case numPerPage == 1
                pageResultCount = 1; 
                return results;
            } else {
                pageResultCount = 1;
                // this clears the children and details
                // we are left with simple header
                results.pruneChildren(); 
            } 
        } 
    
        DsElement parent = results;  


        hdrElement = parent;        
        int idx;
                       
        // For a repeating list whose first descriptor is a header, descriptor 0 is added for each
        // row; otherwise descriptor 0 is the root itself, so reading starts at 1.
        if(repeats && (((DataMap)m_descriptors.elementAt(0)).getType() == DsDataType.HEADER))
            idx= 0;
        else 
            idx = 1;
                
        for( ; idx < numDesc; idx++) {
    
            colDesc = (DataMap) m_descriptors.elementAt(idx);

            // pure input parameters of a stored procedure return no value
            if((colDesc.isStoredProcInputParam() && !colDesc.isStoredProcOutputParam()))
	    		continue;

            int colType = colDesc.getType();
    
            // Types 3 and 2 open a new child under the first ancestor, from the current element
            // upward, whose name equals the descriptor's parent name. A lazy link is added without
            // fetching and without descending, so later columns stay with the current element. A
            // child opened among the first two descriptors becomes the row's header for the access
            // check.
            if ((colType == 3) || (colType == 2)) { 
    
                while(parent != null) { 
                    String currentElementsParentName = colDesc.getParentName();
                    String parentName = parent.getName();
    
                    if(parentName.equals(currentElementsParentName))   {
                        parentChanged = true;
                        if(colDesc.isLazyLink())
                            // sets addChild so doesn't fetch linked bean -> passed a null
                            parent.addChild(dsContext, colDesc, null, false, m_showInactive);
                        else
                            parent = parent.addChild(dsContext, colDesc, null, false);
                    break;
                    }
                    parent = parent.getParent();
                }
                if (idx < 2) 
                    hdrElement = parent;
                continue;
            }
            else {
                newValue = ((SqlDataInterface)m_querySrvc).getColumn(m_queryOperation, colDesc);
    
                 // The first value after a new child decides whether that child's columns are
                 // kept: a null key suppresses the values until the next child opens.
                 if(parentChanged) {
                    parentChanged = false;
                    if((newValue == null) && colDesc.isKey()) {
                        keyFound = false;
                    }
                    else {
                        keyFound = true;
                    }
                }
    
                if(keyFound)
                    parent.addChild(dsContext, colDesc, newValue, false);
            }
        }  // end for loop over colum descriptors
    
        // do access check for other lists        
        if(linkElement == null && dsContext.doAccessCheck() && !checkReadAccess(dsContext, hdrElement)) {
            // A row the reader may not see has been pruned by checkReadAccess and is taken back
            // out of the counts, so it counts toward neither the limits nor the page size.
            pageResultCount--;
            totalResultCount--;
        }

        foundRow  = ((SqlDataInterface)m_querySrvc).nextRow(m_queryOperation);

        }  // end th while loop
        
    
        // After the last row of a paged result, the remaining page is stored, the entry marked
        // complete, the pagination flag cleared and the service freed, since restore left it open.
        if(dsContext.isRestoreToCache()) {
            if(pageResultCount > 0) { 
                rsCacheEntry.addCacheFile(dsContext.getDataBean(), results);   
            }
            rsCacheEntry.setPopulationComplete();
            m_querySrvc.setInUseByPagination(false);
            m_querySrvc.freeResources(m_queryOperation);
            m_querySrvc.free();
            m_querySrvc = null;
            m_dataMgr.updateQueryTotalStats(m_name, m_startTime, totalResultCount);
        }
        else        {          
            // A single-header read, neither a list nor a procedure, with no rows raises
            // NoDataFoundException; an empty list is a valid result.
            if(totalResultCount == 0 && (!repeats && !m_queryOperation.isSQLStoredProcOperation()))
            {
                throw new NoDataFoundException(DsUtil.getRBundle().getString("CMGT_E_NO_DATA_FOUND"));
            }
                   
            // alwaysPaginate stores the whole result as one cache file even when it fits on one
            // page.
            if(dsContext.alwaysPaginate()) {
                rsCacheEntry = dsContext.getCacheEntry(true);
		        rsCacheEntry.addCacheFile(dsContext.getDataBean(), results);
                rsCacheEntry.setPopulationComplete();
            }
    
           m_dataMgr.updateQueryFirstPageStats(m_name, m_startTime, 
                                                pageResultCount,op.getSqlString());
            m_dataMgr.updateQueryTotalStats(m_name, m_startTime, totalResultCount);
        }
        return results;
    }
    
    
    /* 
       Generate Unique Key values and insert them in the
       empty key elements
    */
    
    void generateKeys(DsContext dsContext, DsElement hdrElement) throws 
                                                  DataServicesException {
        // Fills each generated key of the header whose element is null through keySpec.generateKey
        // on the update service. A temporary service is opened when none is set and freed before
        // return or error. A generated key with no element in the header raises
        // CMGT_E_ELEMENT_NOT_FOUND; keys that already hold values are kept.
        KeySpec keySpec;
        DsElement keyElem = null;
        DataMap hdrMap = null;
        int idx = 0;
        boolean newService = false;
       
        if (m_updtSrvc == null && 
            (!dsContext.onlyPrintSql() || dsContext.getPrintSqlDbType() == 0)) {
            m_updtSrvc = m_connectInfo.getUpdtSrvc(dsContext);
            newService = true;
        }
    
        hdrMap = getDataMapByName(hdrElement.getName(), 0);
    
        // keySpec moves to key idx + 1 at the end of each pass before idx increments, so keys are
        // visited in order 0, 1, 2 until getKeyAt returns null.
        for(idx = 0,keySpec = hdrMap.getKeyAt(idx);
            keySpec != null; idx++) {
    
            if(keySpec.isGenerated()) {
                keyElem = hdrElement.getByName(keySpec.getSourceElementName());
    
                if(keyElem == null) {
                    if (newService) {
                        m_updtSrvc.free();
                        m_updtSrvc = null;
                    }
                    String[] args = new String[1];
                    args[0] = keySpec.getSourceElementName();
                    throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_ELEMENT_NOT_FOUND"), args));
                }
                if(keyElem.isNull()) 
                    keySpec.generateKey(dsContext, keyElem, m_updtSrvc);
            }
    
            keySpec = hdrMap.getKeyAt(idx+1);
        }

        if (newService) {
            m_updtSrvc.free();
            m_updtSrvc = null;
        }
    }
    
    
    /*  Bind values of the non-generated keys, taken from the parent elements */
    
    private int bindExternalKeys(DsContext context, DsElement hdrElement, 
                                 Operation op) 
                                  throws DataServicesException {
        // Supplies the non-generated keys a header inherits from its parents as positions 1 to n
        // of the INSERT, and returns n. Each key is looked up under its join name, from the
        // header's join key pairs or else its parent's, in the nearest ancestor holding it. A key
        // the header has itself is not bound here: an empty one is filled from the parent and
        // bound as a column, and a differing value raises a shared-key mismatch.
        DsElement keyElem = null;
        DsElement localKeyElem = null;
        Object localValue = null;
        int keysBound = 0;
        DsElement hdrParentElem = null;
        DataMap hdrParentDataMap = null;
        HashMap joinKeyPairMap = null;
        String srcJoinFieldName = null;
        
        // Need to get the list header with name of hdrElement.name
        DataMap hdrMap = getDataMapByName(hdrElement.getName(), 0);
        hdrParentElem = hdrElement.getParent();
        
        if(hdrMap.getJoinKeyPairs() != null)
            joinKeyPairMap = hdrMap.getJoinKeyPairs();
        else if(hdrParentElem != null) {
            hdrParentDataMap = hdrParentElem.getDataMap();
            if(hdrParentDataMap != null) {
                joinKeyPairMap = hdrParentDataMap.getJoinKeyPairs();
            }
        }
                        
    
        for(int idx=0; hdrMap.getKeyAt(idx) != null; idx++) {
            KeySpec keySpec = hdrMap.getKeyAt(idx);
    
            if(keySpec.isGenerated())            
                continue;
            
            localKeyElem = hdrElement.getByName(keySpec.getSourceElementName(), 0, false, false);
    
            if(localKeyElem != null) 
                localValue = localKeyElem.getObjectValue();
            
            if(joinKeyPairMap != null) 
                srcJoinFieldName = (String) joinKeyPairMap.get(keySpec.getSourceElementName());
            else
                srcJoinFieldName = keySpec.getSourceElementName();
        
            DsElement parent = hdrElement.getParent();
                keyElem = null;
    
            for( ; parent != null; 
                parent = parent.getParent()) {
                
                keyElem = parent.getByName(srcJoinFieldName, 
                            0, false, true);
        
                if(keyElem != null)
                    break;
            }
    
            // A key with no element anywhere is an error; an own element with neither its own
            // value nor an ancestor's raises CMGT_E_NULL_NOT_ALLOWED.
            if(keyElem == null && localKeyElem == null) {
                String[] args = new String[1];
                args[0] = keySpec.getSourceElementName();
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_ELEMENT_NOT_FOUND"),args));
            }
    
            if(localKeyElem != null) {
                if( (localValue != null) && (keyElem != null 
                    && !(localValue.equals(keyElem.getObjectValue())))) {
                        String[] args = new String[5];
                        args[0] = keySpec.getSourceElementName();
                        args[1] = parent.getName();
                        args[2] = keyElem.getObjectValue().toString();
                        args[3] = hdrElement.getName();
                        args[4] = localValue.toString();
                        throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_BO_SHARED_KEY_MISMATCH_PARENT_CHILD"),args));
                }
                if(localValue == null) {
                    if(keyElem == null) {
                        String[] args = new String[2];
                        args[0] = keySpec.getSourceElementName();
                        args[1] = hdrElement.getName();
                        throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_NULL_NOT_ALLOWED"),args));
                    } 
    
                   localKeyElem.setObjectValue(keyElem.getObjectValue());
                }
            }
            else
                setParameter(context, m_updtSrvc, op, ++keysBound,
                             keyElem.getType(), keyElem.getObjectValue(), false);
        }
        return keysBound;
    }
    
    // need for update and delete
    private void bindPrimaryKeys(DsContext dsContext, DsElement hdrElement, 
                                 Operation op, int paramIdx) 
                                 throws DataServicesException {
    
        // Binds the header's keys for a WHERE clause after paramIdx by pre-increment: 0 puts the
        // first key at 1, and three SET values put keys at 4, 5 and on. Each key is looked for in
        // the header, then up its parents; a missing one raises CMGT_E_ELEMENT_NOT_FOUND.
        KeySpec keySpec;
        DsElement keyElem = null;
        DataMap hdrDesc = getDataMapByName(hdrElement.getName(), 0);
    
        for(int idx=0; hdrDesc.getKeyAt(idx) != null; idx++) {
            keySpec = hdrDesc.getKeyAt(idx);
            keyElem = hdrElement.getByName(keySpec.getSourceElementName(), 0, true, true);
    
            if(keyElem == null) {    
                for(DsElement parent = hdrElement.getParent(); parent != null; 
                    parent = parent.getParent()) {
    
                    keyElem = parent.getByName(keySpec.getSourceElementName(), 0, true, true);
                    if(keyElem != null)
                        break;
                }
            }
    
            if(keyElem == null) {
                String[] args = new String[1];
                args[0] = keySpec.getSourceElementName();
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_ELEMENT_NOT_FOUND"),args));
            }
            // old value, as the primary key of hdrElement itself can be modified
            setParameter(dsContext, m_updtSrvc, op, ++paramIdx,
                         keyElem.getType(), keyElem.getOldObjectValue(), false);
    
        }
    }
    
    
    
    /**
     * Runs a set-based UPDATE or DELETE from a DsUpdate on its own service. The statement is built
     * and prepared, SET values are bound from 1 with the WHERE values after them, then it is
     * executed and committed; a failure rolls back and frees the service.
     */
    @Override
    void persistDsUpdate(DsContext dsContext, DsUpdate dsUpdt)
                                    throws DataServicesException {
        int paramIdx = 1;
        Operation op = null;
        Logger audit = null;
        
        m_updtSrvc = m_connectInfo.getUpdtSrvc(dsContext);
    
     
        try {
            // A case-insensitive filter asks m_querySrvc for its compare function while the
            // statement is built, so the update service stands in for it here as well.
            m_querySrvc = m_updtSrvc;
            op = buildDsUpdateOp(dsUpdt, dsContext);
            ((SqlDataInterface)m_updtSrvc).prepare(dsContext, m_descriptors, op, false);
            // bindDsUpdateParams skips null values, which buildDsUpdateSets wrote as a literal
            // NULL, so the indexes match the placeholders.
            paramIdx = bindDsUpdateParams(dsContext, op, paramIdx, dsUpdt.getFieldIterator());
    
            // bindAdhocQueryParams binds through m_querySrvc, so the update service is set there
            // again and cleared right after.
            m_querySrvc = m_updtSrvc;
            bindAdhocQueryParams(dsContext, op, paramIdx);
            m_querySrvc = null;
                    
            m_updtSrvc.persist(dsContext, op);
    
            // The executed statement is logged to the bean's logger when INFO is enabled.
            audit = LogManager.getLogger(dsContext.getDataBean().getClass());
            if(audit.isInfoEnabled())
                audit.info("DsUpdate request: " + op.getDebugSql());
            
        }
        catch (DataServicesException ex) {
            m_querySrvc = null;
            m_updtSrvc.rollback();
            m_updtSrvc.free();
            m_updtSrvc = null;
            throw ex;
        }
    
        m_updtSrvc.freeResources(op);
        m_updtSrvc.commit();
        m_updtSrvc.free();
        m_updtSrvc = null;
    }
    
    /**
     * Returns the SQL a DsUpdate would run, without opening a service or binding values.
     */
    @Override
    String getDsUpdateSql(DsContext dsContext, DsUpdate dsUpdt) throws DataServicesException {
        Operation op;        
        op = buildDsUpdateOp(dsUpdt, dsContext);
        m_adhocParams.clear(); //reset the array after creating SQL string
        return op.getOperationString();
    }
    
    
    /**
     * Uses the first descriptor's table, or the second's when the first has none. Operation 3
     * gives "DELETE FROM T", 2 gives "UPDATE T SET ACTIVE_FLAG = 'N' ", and other values give
     * "UPDATE T SET ..." from the fields. The WHERE comes from the DsQuery with no operation, so
     * ANSI outer-join leaves are written as text instead of being moved into joins.
     */
    private Operation buildDsUpdateOp(DsUpdate dsUpdt, DsContext context)
                                        throws DataServicesException {
    
        DataMap dataMap = (DataMap)m_descriptors.elementAt(0);
        String objName = dataMap.getSourceObjectName();
        String updtStr = null;
    
        if(objName == null) {
            dataMap = (DataMap)m_descriptors.elementAt(1);
            objName = dataMap.getSourceObjectName();
        }
    
        switch(dsUpdt.getOperation()) {
            case 3:
                updtStr = "DELETE FROM " + objName;
                break;
            case 2:
                updtStr = "UPDATE " + objName + " SET ACTIVE_FLAG = 'N' ";
                break;
            default:
                updtStr = "UPDATE " + objName + buildDsUpdateSets(context, dsUpdt.getFieldIterator());
        }
    
        updtStr += " WHERE " + buildDsQueryExpr(null,
                   (DsQuery) dsUpdt.getDsQuery(), true);
    
        return new Operation(updtStr, null);
    }
    
    
    /**
     * QTY with operator 1 and value 5, then NAME with no value, give " SET QTY = QTY +  ?, NAME =
     * NULL ". Operators 1 to 4 add to, subtract from, multiply or divide the column by the value,
     * and any other assigns it directly. With no fields the text is just " SET ".
     */
    private String buildDsUpdateSets(DsContext context, Iterator fieldIter)
                                throws DataServicesException {
        String updtStr = " SET ";
        DataMap mapNode = null;
    
        if(fieldIter == null)
            return updtStr;
    
        while(fieldIter.hasNext()) {
            DsUpdateField field = (DsUpdateField) fieldIter.next();
    
            mapNode = getDataMapByName(field.getElementName(), 0);
            if (mapNode == null){
                String[] args = new String[2];
                args[0] = field.getElementName();
                args[1] = m_name;
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_QUERY_ELEMENT_NOT_FOUND"),args));
    
            }
            updtStr += mapNode.getSourceFieldName();
            updtStr += " = ";
    
            switch(field.getOperator()) {
                case 1:
                    updtStr += mapNode.getSourceFieldName() + " + ";
                    break;
                case 2:
                    updtStr += mapNode.getSourceFieldName() + " - ";
                    break;
                case 3:
                    updtStr += mapNode.getSourceFieldName() + " * ";
                    break;
                case 4:
                    updtStr += mapNode.getSourceFieldName() + " / ";
                    break;
            }
    
            Object value = field.getValue();
    
            if(value == null)
                updtStr += "NULL";
            else
                updtStr += " ?";
    
            if(fieldIter.hasNext()) 
                updtStr += ", ";
        }
    
        updtStr += " ";
        return updtStr;
    }
    
    
    private int bindDsUpdateParams(DsContext dsContext, Operation op, int paramIdx, Iterator fieldIter)
                                        throws DataServicesException {
        if(fieldIter == null) 
            return paramIdx;
    
        while(fieldIter.hasNext()) {        
            DsUpdateField field = (DsUpdateField) fieldIter.next();
            if(field.getValue() == null)
                continue;
            setParameter(dsContext, m_updtSrvc, op, paramIdx++, 
                        field.getDataType(), field.getValue(), false);
        }
       
        return paramIdx;
    }

    /**
     * Frees the prepared read on the query service and, when an update service is open, the five
     * persist statements of each table; nothing is freed for a service that is not set.
     */
    @Override
    void freeResources() throws DataServicesException {

        if(m_queryOperation != null && m_querySrvc != null) {
            m_querySrvc.freeResources(m_queryOperation);
        }

        if (m_operations != null) {
            Enumeration el = m_operations.elements();
            Operations sqlOps;

            if(m_updtSrvc != null) {
                while (el.hasMoreElements()) {
                    sqlOps = (Operations) el.nextElement();
                    m_updtSrvc.freeResources(sqlOps.getUpdateOperation());
                    m_updtSrvc.freeResources(sqlOps.getInsertOperation());
                    m_updtSrvc.freeResources(sqlOps.getDeleteOperation());      
                    m_updtSrvc.freeResources(sqlOps.getEraseOperation()); 
                    m_updtSrvc.freeResources(sqlOps.getLockOperation());     
                }
            }
        }
    }

        
        
    /**
     * Asks a running paged read to stop at its next row; processResults reports more results and
     * resets the flag.
     */
    void markForShutdown() { 
        m_shutdown = true; 
    } 

    /**
     * Returns false only after pruning the header from the results, so processResults can take the
     * row out of its counts. No data bean, no access check requested, or an unsecured object each
     * let the row through.
     */
    private boolean checkReadAccess(DsContext dsContext, DsElement hdrElement) throws DataServicesException {

        // default: allow everything except those which are explicitly not permitted
        if (dsContext.getDataBean() == null)
            return true;

        if(!dsContext.doAccessCheck() || 
                           !isSecuredObject() ||
                           AccessControlHelper.checkReadAccess(dsContext.getDataBean(), hdrElement))        {
                              return true;
        }
            
        hdrElement.pruneFromResults();
        return false;
    }

    /**
     * Always throws: NoWriteAccessException naming the session user and the bean type, or
     * DataServicesException when the entitlement adapter cannot be obtained or has no user login.
     */
    private void raiseNoWriteAccessException(DataBean bean) throws DataServicesException {
        String[] args = new String[2];
        EntitlementAdapter adapter = null;

        try {
            adapter = (EntitlementAdapter) OMWrapper.getObject(EntitlementAdapter.class);
        }
        catch (ObjMgrException e) {
            throw new DataServicesException(e);
        }

        String userLogin = adapter.getUserLogin();
        if (userLogin == null)
            throw new DataServicesException(DsUtil.getRBundle().getString("CMGT_E_SESSION_USER_NOT_FOUND"));
        
        args[0] =userLogin; 
        args[1] = bean.getType();
        throw new NoWriteAccessException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_NO_WRITE_PERMIT"),args));
    }

    @Override
    boolean supportsTransactions() { return true; }

    /**
     * The constructor shown does not set m_dataMgr, so it is fetched on first use; the answer
     * chooses between fixed full-row UPDATE text and per-call SET lists.
     */
    boolean updateAllColumns() { 
        if (m_dataMgr == null)
            m_dataMgr = DataManager.getDM();

        return m_dataMgr.updateAllColumns(); 
    }

    /**
     * Exposes the live list rather than a copy, so buildDsQueryExpr can append a subquery object's
     * leaves to the outer queue.
     */
    ArrayList getAdhocParams() { return m_adhocParams; }

    /**
     * Fills a null column from the same-named element of the enclosing header. The lookup starts
     * two levels up, past the column's own header, and goes one more level when that element is
     * not a header, such as a list between two headers. Nothing changes when no such element
     * exists.
     */
    void getValueFromParent(DsElement elem) throws DataServicesException {

        DsElement parent = elem.getParent().getParent();

        if ((parent != null) && (parent.getType() != DsDataType.HEADER))
            parent = parent.getParent();

        if (parent != null) {
            DsElement copyElem = parent.getByNameX(elem.getName());
            if (copyElem != null)
                elem.setObjectValue(copyElem.getObjectValue());
        }   
    }

	/**
	 * Moves each lookup element ahead of its source element. Descriptors are indexed by name plus
	 * parent name, and when a lookup's source sits earlier the two swap places: a source at 2 and
	 * a lookup at 5 become lookup at 2 and source at 5. A missing source is logged at INFO and
	 * left alone.
	 */
	void rearrangeLookUpValues() throws DataServicesException {
	
		// index the descriptors by name + parent name, then swap each
		// lookup element with its source element when the source comes first

		HashMap table = new HashMap();

		DataMap map;
		Metadata meta;

		for (int i = 0; i < m_descriptors.size(); i++) {
			map = (DataMap) m_descriptors.elementAt(i);

			String hashKey = map.getName() + map.getParentName();

			// A later descriptor with the same name and parent replaces the earlier index.
			table.put(hashKey , new Integer(i));
		}

		for (int idx = 0; idx < m_descriptors.size(); idx++) {
			map = (DataMap) m_descriptors.elementAt(idx);

			meta = map.getMetadata();

			if (meta.isLookUpString()) {
				
				// rearrange element 

				String hashKey = meta.getExternalLookUpSourceElementName() 
								 + map.getParentName();

				Object objPosition = table.get(hashKey);

				if (objPosition == null) {
					String[] args = new String[3];
					args[0] = meta.getExternalLookUpSourceElementName();
					args[1] = meta.getName();
					args[2] = getName();
					log.info("INFO - [" + "DataServicesErrors.CMGT_LOOKUP_SOURCE_ELEMENT_NOT_DEFINED" + "]: \""
						+ " Corresponding Source lookup element" + args[0]
						+ " is not defined for " + args[1] + " in dataobject " + args[2] + ".\"" );			
				}
				else
				{
					int position = (Integer) objPosition;

					if (position < idx) {

						if (log.isDebugEnabled()) {
							log.debug ("Reaggranging datamap for " + getName() + " swapping " 
								+ ((DataMap)m_descriptors.elementAt(position)).getName()
								+ " With " 
								+ ((DataMap)m_descriptors.elementAt(idx)).getName());
						}

						Object objSource = m_descriptors.elementAt(position);
						Object objDestination = m_descriptors.elementAt(idx);

						m_descriptors.setElementAt(objSource, idx);
						m_descriptors.setElementAt(objDestination, position);
					}
				}
			}
		}
	}
}
