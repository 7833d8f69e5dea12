/*
 * Base class for a data service tied to one DataSourceInfo; subclasses must implement restore and
 * persist, and the other operations default to doing nothing, fixed answers or exceptions. A
 * reference count starting at 1, checked against m_maxRequests, decides isAvailable. free hands
 * the service back to its DataSourceInfo unless pagination still holds it.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.Locale;
import java.util.Vector;

public abstract class DataService implements DataInterface {
    /**
     * Starts at 1; the increment and decrement have no bounds check, and decrRefCount returns the
     * new value.
     */
    protected long m_refCount;
    protected long m_timeout;
    protected int m_serviceType;
    /**
     * Zero means no limit in isAvailable; init resets it to 0.
     */
    protected long m_maxRequests;
    protected boolean m_readOnly;
    protected String m_localeString;
    protected DataSourceInfo m_connectInfo;
    protected long m_lastUsed;
    protected boolean m_inUseByPagination;

    public DataService() {
        m_refCount = 1L;
        m_timeout = 0L;
        m_serviceType = 0;
        m_maxRequests = 0L;
        // Built from Locale.US, so it reads "en_US"; getSupportedLocale returns it.
        m_localeString = Locale.US.getLanguage() + "_" + Locale.US.getCountry();
        m_lastUsed = System.currentTimeMillis();
    }

    public void init(DataSourceInfo connectInfo, boolean readOnly) throws DataServicesException {
        m_connectInfo = connectInfo;
        m_readOnly = readOnly;
        m_maxRequests = 0L;
    }

    public void setReadOnlyState(boolean readOnly) throws DataServicesException {
        m_readOnly = readOnly;
    }

    public long getRefCount() {
        return m_refCount;
    }

    public void incrRefCount() {
        ++m_refCount;
    }

    public long decrRefCount() {
        return --m_refCount;
    }

    public abstract void restore(DsContext dsContext, Operation op, Vector descList) throws DataServicesException;

    public void restoreBean(DsContext dsContext, Operation op, DsBean bean) throws DataServicesException {
        throw new DataServicesException("DsBeans only support the JDBCService");
    }

    public void restoreLink(DsContext dsContext, DsElement linkElement, Operation op, Vector descList) throws DataServicesException {
    }

    public abstract void persist(DsContext dsContext, Operation op) throws DataServicesException;

    @Override
    public boolean equals(final DataSourceInfo connectInfo) {
        if (m_connectInfo == connectInfo) {
            return true;
        }
        return false;
    }

    public void setParameter(Operation op, int index, int paramType, Object value) throws DataServicesException {
    }

    /**
     * Drops isOutParam and delegates, so a subclass that overrides only the four-argument form
     * handles both.
     */
    public void setParameter(Operation op, int index, int paramType, Object value, boolean isOutParam) throws DataServicesException {
        setParameter(op, index, paramType, value);
    }

    public String getFunction(final int functionId) throws DataServicesException {
        return null;
    }

    public boolean supportsIntersect() {
        return false;
    }

    public long generateKey(final String keyGenerator, final int generatorType) throws DataServicesException {
        // Throws an unchecked RuntimeException rather than DataServicesException unless a subclass
        // overrides it.
        throw new RuntimeException("The generateKey method in MsgService is not supported");
    }

    public String getName() {
        // Requires init to have set the connection.
        return m_connectInfo.getName();
    }

    public void connect() throws DataServicesException {
    }

    public void disconnect() throws DataServicesException {
    }

    public boolean checkConnectState() throws DataServicesException {
        return true;
    }

    public void commit() throws DataServicesException {
    }

    public void freeResources(Operation op) throws DataServicesException {
    }

    public String getGeneratorString(final DataMap keyMap, final String keyGenerator, final int generatorType) throws DataServicesException {
        throw new RuntimeException("The getGeneratorString method in MsgService is not supported");
    }

    public void rollback() throws DataServicesException {
    }

    public boolean isAvailable() {
        // Example: with a limit of 5, a count of 5 is unavailable and 4 is available; a limit of 0
        // is always available.
        if (m_maxRequests != 0L && m_refCount >= m_maxRequests) {
            return false;
        }
        return true;
    }

    boolean inUseByPagination() {
        return m_inUseByPagination;
    }

    void setInUseByPagination(boolean inUse) {
        m_inUseByPagination = inUse;
    }

    public void validate(DsContext context, long connectTimeOut, boolean reconnectOnTimeout) throws DataServicesException {
    }

    DataSourceInfo getDataSourceInfo() {
        return m_connectInfo;
    }

    protected String getSupportedLocale() {
        return m_localeString;
    }

    void free() {
        // While pagination holds the service, free does nothing; the flag must be cleared first.
        // The reference count is never changed here.
        if (inUseByPagination()) {
            return;
        }
        // SQL services go back to the query or update pool according to the read-only flag, so
        // changing that flag after taking the service changes where it returns.
        if (m_connectInfo.isSqlService()) {
            if (m_readOnly) {
                m_connectInfo.freeQuerySrvc(this);
            } else {
                m_connectInfo.freeUpdtSrvc(this);
            }
        } else {
            m_connectInfo.freeMsgSrvc(this);
        }
    }
}
