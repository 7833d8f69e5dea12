/*
 * Holds the layout of one data object, an ordered Vector of DataMaps with its connection data, and
 * runs restore, link restore, persist and tree expansion against it. cloneTemplate makes the
 * per-use copy and can retype its root and reparent its maps. restore and persist each take a data
 * service from the DataSourceInfo: the message service when the service name is MsgService and a
 * destination id is known, otherwise the query or update service. They set the context's
 * destination and message type, delegate, then free the service. A counter lock lets one thread
 * run at a time; waiters poll and may receive the holder's saved exception.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.exception.ICCException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DataObject {
	private static final Logger log = LogManager.getLogger(DataObject.class);
    protected boolean m_valid;
    protected DataService m_querySrvc;
    protected DsElement m_rootElement;
    protected String m_name;
    protected DataSourceInfo m_connectInfo;
    /**
     * Ordered DataMaps: index 0 is the root (HEADER or LIST), a LIST is followed by its element
     * map, and children follow their parent; expand and cloneTemplate depend on this order.
     */
    protected Vector m_descriptors;
    protected DataService m_updtSrvc;
    protected String m_distId;
    protected String m_msgType;
    protected boolean m_showInactive;
    protected DataManager m_dataMgr;
    /**
     * Service name that selects the message-service path in restore, restoreLink, persist and
     * persistTree.
     */
    protected static String MSG_SRVC = "MsgService";
    protected String m_ordinality;
    protected String m_access;
    protected Vector m_joinCriteria;
    protected String m_orderBy;
    protected String m_groupBy;
    protected String m_selectCriteria;
    protected Operation m_queryOperation;
    protected Hashtable m_operations;
    protected String m_keyWhereClause;
    protected String m_whereActive;
    protected String m_extObjName;
    protected String m_extObjAlias;
    protected boolean m_securedObject;
    protected boolean m_isLocalized;
    protected boolean m_checkConsistency;
    /**
     * Number of current holders of the lock; lockDataObject and retryLock undo any increment that
     * does not leave it at 1.
     */
    protected int m_lockCount;
    /**
     * Number of threads polling in lockDataObject; saveException keeps an error only while this is
     * above zero.
     */
    protected int m_lockWaitCount;
    protected DataServicesException m_exception;
    /**
     * Set only when stats are gathered, but always passed to the stats calls, so it may hold an
     * earlier call's time.
     */
    protected long m_startTime;
    protected long m_firstPageTime;

    /**
     * connectInfo must not be null, since its default destination seeds m_distId.
     */
    protected DataObject(String name, String msgType, Vector descriptors, DataSourceInfo connectInfo, Vector joinVector, String orderBy, String groupBy, String selectCriteria, boolean securedObject) {
        m_distId = null;
        m_showInactive = false;
        m_dataMgr = null;
        m_ordinality = null;
        m_access = null;
        m_isLocalized = false;
        m_checkConsistency = false;
        m_lockCount = 0;
        m_lockWaitCount = 0;
        m_exception = null;
        m_name = name;
        m_msgType = msgType;
        m_descriptors = descriptors;
        m_connectInfo = connectInfo;
        m_distId = connectInfo.getDefaultDestination();
        m_securedObject = securedObject;
    }

    /**
     * Used by cloneTemplate, which fills in name, descriptors and connection afterwards.
     */
    protected DataObject() {
        m_distId = null;
        m_showInactive = false;
        m_dataMgr = null;
        m_ordinality = null;
        m_access = null;
        m_isLocalized = false;
        m_checkConsistency = false;
        m_lockCount = 0;
        m_lockWaitCount = 0;
        m_exception = null;
    }

    /**
     * The copy gets the DataManager singleton and the connection given or, when conInfo is null,
     * the template's. Retyping runs only when typeName is non-null and does not start with
     * linkedObjName, so linkedObjName must then be non-null. Example: linkedObjName "Order" with
     * typeName "OrderList" keeps the template's maps, while "ItemList" retypes them.
     */
    DataObject cloneTemplate(DataSourceInfo conInfo, boolean showInactive, String linkedObjName, String typeName) throws DataServicesException {
        int ndx = 0;
        DataMap dataMap = null;
        DataObject pDataObject = new DataObject();
        pDataObject.m_name = m_name;
        pDataObject.m_msgType = m_msgType;
        // The clone gets the same descriptor Vector, not a copy, unless it is retyped below. The
        // retyping works on a copy of the Vector and its DataMaps, so the template and every other
        // clone keep theirs.
        pDataObject.m_descriptors = m_descriptors;
        pDataObject.m_showInactive = showInactive;
        pDataObject.m_dataMgr = DataManager.getDataManager();
        pDataObject.m_securedObject = m_securedObject;
        pDataObject.m_checkConsistency = m_checkConsistency;
        if (typeName != null && !typeName.startsWith(linkedObjName)) {
            pDataObject.m_descriptors = new Vector();
            for (ndx = 0; ndx < m_descriptors.size(); ++ndx) {
                pDataObject.m_descriptors.add(((DataMap) m_descriptors.get(ndx)).clone());
            }
            ndx = 0;
            // Takes the root map and moves ndx to 1, so the reparenting loop starts after the maps
            // handled here.
            dataMap = (DataMap) pDataObject.m_descriptors.get(ndx++);
            if (dataMap.getType() == DsDataType.LIST) {
                // Need to re-assign DataMaps - Owning typelist of dependent dataObject
                dataMap.setMetadata(new Metadata(null, typeName, null, 2, 20L, 1, null, 0, null));
                dataMap = (DataMap) pDataObject.m_descriptors.get(ndx++);
                dataMap.setParentName(typeName);
                // typeName must contain "List" here, or lastIndexOf gives -1 and substring throws.
                // "ItemList" becomes "Item", which then names the element map and the new parent
                // for the loop below.
                typeName = typeName.substring(0, typeName.lastIndexOf("List"));
                dataMap.setMetadata(new Metadata(null, typeName, null, 3, 20L, 1, null, 0, null));
            } else if (typeName != null && !linkedObjName.equals(typeName)) {
                dataMap.setMetadata(new Metadata(null, typeName, null, 3, 20L, 1, null, 0, null));
            }
            // Update the Datamap parent name with the new typename
            String prunedLinkName = linkedObjName;
            // Each pass can strip another trailing "List", so "ItemListList" prunes to "ItemList"
            // and then "Item". A name not ending in "List" is left as it is.
            for (; ndx < m_descriptors.size(); ++ndx) {
                dataMap = (DataMap) pDataObject.m_descriptors.get(ndx);
                if (prunedLinkName.endsWith("List")) {
                    prunedLinkName = prunedLinkName.substring(0, prunedLinkName.length() - 4);
                }
                // Every later map needs a non-null parent name, or equals throws.
                if (dataMap.getParentName().equals(prunedLinkName)) {
                    dataMap.setParentName(typeName);
                }
            }
        }
        if (conInfo != null) {
            pDataObject.m_connectInfo = conInfo;
            // The destination is re-read from whichever connection was chosen, not copied from the
            // template.
            pDataObject.m_distId = conInfo.getDefaultDestination();
        } else {
            pDataObject.m_connectInfo = m_connectInfo;
            pDataObject.m_distId = m_connectInfo.getDefaultDestination();
        }
        return pDataObject;
    }

    /**
     * Keeps the template's connection and showInactive; a null typeName skips retyping.
     */
    DataObject cloneTemplate() throws DataServicesException {
        return cloneTemplate(m_connectInfo, m_showInactive, null, null);
    }

    /**
     * A false return from lockDataObject means another thread just finished the same work without
     * error, so this call does nothing.
     */
    void restore(DsContext dsContext) throws DataServicesException {
        if (!lockDataObject()) {
            return;
        }
        if (m_dataMgr.gatherStats()) {
            m_startTime = System.currentTimeMillis();
        }
        try {
            // getDistId prefers the context's destination over this object's default.
            if (MSG_SRVC.equals(m_connectInfo.getSrvcName()) && getDistId(dsContext) != null) {
                m_querySrvc = m_connectInfo.getMsgSrvc(getDistId(dsContext));
            } else {
                m_querySrvc = m_connectInfo.getQuerySrvc(dsContext);
            }
            // An explicit URL or destination in the context wins; the default is filled in only
            // when both are absent.
            if (dsContext.getURL() == null && dsContext.getDistId() == null) {
                dsContext.setDistId(m_distId);
            }
            dsContext.setMsgType(m_msgType);
            m_querySrvc.restore(dsContext, null, m_descriptors);
            m_querySrvc.free();
            m_querySrvc = null;
            // The whole restore happens in this one call, so the bean is told there are no further
            // results.
            dsContext.getDataBean().setMoreResults(false);
        } catch (ICCException ex) {
            // The lock is released and the error stored for a waiting thread before rethrowing.
            freeLock();
            DataServicesException dsEx = new DataServicesException(ex);
            saveException(dsEx);
            throw dsEx;
        }
        m_dataMgr.updateQueryFirstPageStats(m_name, m_startTime, 0L, null);
        m_dataMgr.updateQueryTotalStats(m_name, m_startTime, 0L);
        // Cleared before the lock is released, so a waiter that sees the count at 0 finds no stale
        // error.
        clearException();
        freeLock();
    }

    /**
     * Unlike restore, takes no lock and records no stats; linkElement is passed on to the service.
     */
    void restoreLink(DsContext dsContext, HashMap joinKeyPairs, DsElement linkElement) throws DataServicesException {
        if (MSG_SRVC.equals(m_connectInfo.getSrvcName()) && getDistId(dsContext) != null) {
            m_querySrvc = m_connectInfo.getMsgSrvc(getDistId(dsContext));
        } else {
            m_querySrvc = m_connectInfo.getQuerySrvc(dsContext);
        }
        m_querySrvc.restoreLink(dsContext, linkElement, null, m_descriptors);
        m_querySrvc.free();
        m_querySrvc = null;
    }

    void commit(DsElement root) throws DataServicesException {
    }

    void rollback() throws DataServicesException {
        freeResources();
    }

    /**
     * Same lock, destination and error handling as restore, using the update service.
     */
    void persist(DsContext dsContext, DsElement rootElement, boolean commit, DataService srvc) throws DataServicesException {
        if (!lockDataObject()) {
            return;
        }
        if (m_dataMgr.gatherStats()) {
            m_startTime = System.currentTimeMillis();
        }
        try {
            if (MSG_SRVC.equals(m_connectInfo.getSrvcName()) && getDistId(dsContext) != null) {
                m_updtSrvc = m_connectInfo.getMsgSrvc(getDistId(dsContext));
            } else {
                m_updtSrvc = m_connectInfo.getUpdtSrvc(dsContext);
            }
            if (dsContext.getURL() == null && dsContext.getDistId() == null) {
                dsContext.setDistId(m_distId);
            }
            dsContext.setMsgType(m_msgType);
            m_updtSrvc.persist(dsContext, null);
        } catch (ICCException ex) {
            freeLock();
            DataServicesException dsEx = new DataServicesException(ex);
            saveException(dsEx);
            // On failure the service is freed here, since the success path below is not reached.
            if (m_updtSrvc != null) {
                m_updtSrvc.free();
                m_updtSrvc = null;
            }
            throw dsEx;
        }
        m_dataMgr.updatePersistStats(m_name, m_startTime);
        clearException();
        freeLock();
        m_updtSrvc.free();
        m_updtSrvc = null;
    }

    String getDsUpdateSql(DsContext dsContext, DsUpdate dsUpdt) throws DataServicesException {
        return null;
    }

    void persistDsUpdate(DsContext dsContext, DsUpdate dsUpdt) throws DataServicesException {
    }

    /**
     * Reuses srvcLink when it is present and its name test matches this connection; otherwise it
     * takes its own update service if none is held. It frees only a service it took itself.
     */
    void persistTree(DsContext dsContext, DsElement rootElement, DataService srvcLink, int aclPermission,
                     boolean updateAclOk) throws DataServicesException {
        boolean freeService = false;
        if (srvcLink == null || srvcLink.getName() != m_connectInfo.getName()) {
            if (m_updtSrvc == null) {
                // Only the context's destination is checked here, not this object's default.
                if (MSG_SRVC.equals(m_connectInfo.getSrvcName()) && dsContext.getDistId() != null) {
                    m_updtSrvc = m_connectInfo.getMsgSrvc(dsContext.getDistId());
                } else {
                    m_updtSrvc = m_connectInfo.getUpdtSrvc(dsContext);
                }
                freeService = true;
            }
        } else {
            // The caller's service stays in m_updtSrvc and is not freed here; the caller owns it.
            m_updtSrvc = srvcLink;
        }
        m_updtSrvc.persist(dsContext, null);
        if (freeService) {
            m_updtSrvc.free();
            m_updtSrvc = null;
        }
    }

    /**
     * With a null elem it builds the root from descriptor 0 and expands it if it is a HEADER.
     * Otherwise elem's DataMap must be in the list, since its index sets where the scan for
     * children starts. Example: [Order HEADER, id (parent Order), Line HEADER reference field
     * (parent Order), qty (parent Line)] gives Order with id and Line, and Line is expanded to
     * hold qty.
     */
    DsElement expand(DsContext context, DsElement elem, boolean markInserted) throws DataServicesException {
        int idx;
        DataMap dataMap;
        DsElement newElem;
        if (elem == null) {
            dataMap = (DataMap) m_descriptors.elementAt(0);
            newElem = new DsElement(context, dataMap, null, null);
            if (markInserted) {
                newElem.markInserted();
            }
            if (dataMap.getType() == DsDataType.HEADER) {
                expand(context, newElem, markInserted);
            }
            return newElem;
        }
        dataMap = elem.getDataMap();
        for (idx = 0; idx < m_descriptors.size(); ++idx) {
            if (((DataMap) m_descriptors.elementAt(idx)).equals(dataMap)) {
                break;
            }
        }
        // A list gets one element child, the map just after it, and the new child is returned, not
        // elem.
        if (dataMap.getType() == DsDataType.LIST) {
            dataMap = (DataMap) m_descriptors.elementAt(++idx);
            newElem = elem.addChild(context, dataMap, null, markInserted);
            expand(context, newElem, markInserted);
            return newElem;
        }
        final int numDesc = m_descriptors.size();
        final String parentName = elem.getName();
        // elem is marked inserted whatever markInserted says.
        elem.markInserted();
        // Scans only maps after elem's own; headers are added unmarked and are filled only when
        // they are reference fields.
        while (++idx < numDesc) {
            dataMap = (DataMap) m_descriptors.elementAt(idx);
            if (parentName.equals(dataMap.getParentName())) {
                if (dataMap.getType() == DsDataType.HEADER) {
                    newElem = elem.addChild(context, dataMap, null, false);
                    if (dataMap.isReferenceField()) {
                        expand(context, newElem, markInserted);
                    }
                } else {
                    elem.addChild(context, dataMap, null, markInserted);
                }
            }
        }
        return elem;
    }

    void getNext() {
    }

    /**
     * Nulls the field, so a second call does nothing.
     */
    void release() throws DataServicesException {
        if (m_querySrvc != null) {
            m_querySrvc.free();
            m_querySrvc = null;
        }
    }

    /**
     * Returns the first map at or after startIdx that matches both name and parent name, or null;
     * name and hdrName must be non-null.
     */
    protected DataMap getDataMapByName(final String name, final String hdrName, int startIdx) {
        DataMap dataMap = null;
        final int numDesc = m_descriptors.size();
        while (startIdx < numDesc) {
            dataMap = (DataMap) m_descriptors.elementAt(startIdx);
            if (name.equals(dataMap.getName()) && hdrName.equals(dataMap.getParentName())) {
                return dataMap;
            }
            ++startIdx;
        }
        return null;
    }

    /**
     * Like the overload above but ignores the parent name, and throws on a null name or a null
     * entry.
     */
    protected DataMap getDataMapByName(final String name, int startIdx) {
        if (name == null) {
            throw new RuntimeException("DataObject.getDataMapByName: Null name, DataObject: " + m_name);
        }
        DataMap dataMap = null;
        final int numDesc = m_descriptors.size();
        while (startIdx < numDesc) {
            dataMap = (DataMap) m_descriptors.elementAt(startIdx);
            if (dataMap == null) {
                throw new RuntimeException("DataObject.getDataMapByName: null dataMap, name=" + name + " DataObject=" + m_name);
            }
            if (name.equals(dataMap.getName())) {
                return dataMap;
            }
            ++startIdx;
        }
        return null;
    }

    void freeResources() throws DataServicesException {
    }

    /**
     * True whenever connection info is set.
     */
    boolean persistable() {
        return m_connectInfo != null;
    }

    Vector getDescriptors() {
        return m_descriptors;
    }

    void setConnInfo(DataSourceInfo connInfo) {
        m_connectInfo = connInfo;
    }

    DataSourceInfo getConnInfo() {
        return m_connectInfo;
    }

    String getOrdinality() {
        return m_ordinality;
    }

    void setOrdinality(final String ordinalityStr) {
        m_ordinality = ordinalityStr;
    }

    String getAccess() {
        return m_access;
    }

    /**
     * A null string leaves both m_access and the root map unchanged. indexOf with an int looks for
     * the character with that code, and each code found ORs in 1, 2, 4 or 8; the fifth adds 0xA,
     * which is 2 and 8. Example: the first and fourth codes give 9, and the fifth alone gives 10.
     * Only a HEADER root receives the mask.
     */
    void setAccess(final String accessStr) {
        int access = 0;
        if (accessStr == null) {
            return;
        }
        m_access = accessStr;
        if (accessStr.indexOf(82) != -1) {
            access = 1;
        }
        if (accessStr.indexOf(87) != -1) {
            access |= 0x2;
        }
        if (accessStr.indexOf(73) != -1) {
            access |= 0x4;
        }
        if (accessStr.indexOf(68) != -1) {
            access |= 0x8;
        }
        if (accessStr.indexOf(69) != -1) {
            access |= 0xA;
        }
        if (m_descriptors.size() > 0) {
            final DataMap dataMap = (DataMap) m_descriptors.get(0);
            if (dataMap.getType() == DsDataType.HEADER) {
                dataMap.setAccess(access);
            }
        }
    }

    Vector getJoinVector() {
        return m_joinCriteria;
    }

    String getSelectionCriteria() {
        return m_selectCriteria;
    }

    String getOrderBy() {
        return m_orderBy;
    }

    String getGroupBy() {
        return m_groupBy;
    }

    String getExtObjName() {
        return m_extObjName;
    }

    String getExtObjAlias() {
        return m_extObjAlias;
    }

    String getName() {
        return m_name;
    }

    boolean isSecuredObject() {
        return m_securedObject;
    }

    boolean supportsTransactions() {
        return false;
    }

    boolean isLocalized() {
        return m_isLocalized;
    }

    String getDistId(DsContext dsContext) {
        if (dsContext.getDistId() == null) {
            return m_distId;
        }
        return dsContext.getDistId();
    }

    boolean needConsistencyCheck() {
        return m_checkConsistency;
    }

    /**
     * Returns true when the caller holds the lock. Returns false when the caller was the only
     * waiter and the holder finished without error, or when the wait is interrupted; the caller
     * then skips its work. Throws the holder's saved exception instead if the holder failed.
     */
    protected boolean lockDataObject() throws DataServicesException {
        // Increment and test happen under one monitor, so only one caller can see the count reach
        // 1.
        synchronized (this) {
            ++m_lockCount;
            if (m_lockCount == 1) {
                return true;
            }
            --m_lockCount;
            ++m_lockWaitCount;
        }
        // Logged at error level for each contended call.
        log.error("Failed to lock DataObject: " + getName() + " - Check for multiple post error");
        // Poll until the current holder releases the lock
        while (true) {
            try {
                // Polls every 100 ms with no limit. An interrupt ends the wait and returns false.
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                synchronized (this) {
                    --m_lockWaitCount;
                }
                return false;
            }
            synchronized (this) {
                // With several waiters, each tries to take the freed lock so that it does its own
                // work. A lone waiter instead returns once the holder finishes.
                if (m_lockWaitCount > 1) {
                    if (m_lockCount == 0 && retryLock()) {
                        return true;
                    }
                    continue;
                }
                if (m_lockCount == 0) {
                    --m_lockWaitCount;
                    // The saved error goes to exactly one waiter and is then cleared.
                    if (m_exception != null) {
                        final DataServicesException ex = m_exception;
                        m_exception = null;
                        throw ex;
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Called from within lockDataObject's synchronized block and re-enters the same monitor; on
     * success the caller stops counting as a waiter.
     */
    synchronized boolean retryLock() {
        ++m_lockCount;
        if (m_lockCount == 1) {
            --m_lockWaitCount;
            return true;
        }
        --m_lockCount;
        return false;
    }

    /**
     * Each true return from lockDataObject needs exactly one call here; restore and persist make
     * it on both paths.
     */
    protected synchronized void freeLock() {
        --m_lockCount;
    }

    /**
     * With no waiter the error is dropped, so a later caller never sees it.
     */
    protected synchronized void saveException(final DataServicesException ex) {
        if (m_lockWaitCount > 0) {
            m_exception = ex;
        }
    }

    protected synchronized void clearException() {
        m_exception = null;
    }
}
