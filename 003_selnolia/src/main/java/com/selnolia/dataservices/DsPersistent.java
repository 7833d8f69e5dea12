package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IPersistent;
import com.selnolia.api.dataservices.ITransaction;

import java.io.Externalizable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * DsPersistent is the base class for all com.selnolia.dataservices persistent client classes. It represents an instance of a
 * com.selnolia.dataservices client object.
 */

public abstract class DsPersistent implements IPersistent, Externalizable {
    private final static Logger log = LogManager.getLogger(DsPersistent.class);

    static final int TABLE = 1;
    static final int STORED_PROCEDURE = 2;

    protected ITransaction m_transaction = null;
    protected DsContext m_dsContext = new DsContext();
    protected DsPersistent m_parent = null;
    protected String m_name;
    protected short m_state = 0; // state of this bean
    protected int m_lockCount = 0; // used to lock DsBean during processing to prevent
                                   // concurrent posting
    protected int m_lockWaitCount = 0; // number of threads waiting for lock
    protected boolean m_moreResults = false;
    protected DataServicesException m_exception = null; // stores the most recent db exception

    public DsPersistent() throws DataServicesException {

    }

    /**
     * Walks up the parent chain until an ancestor bean has a field named fieldName, then copies
     * its value into valueField. Returns false only when the root is reached without a match. A
     * parent that is neither DsListBean nor DsBean makes the cast throw ClassCastException.
     */
    boolean getValueFromParent(String fieldName, DsField valueField) throws DataServicesException {
        DsField copyFld = null;
        if (m_parent == null)
            return false;
        if (m_parent instanceof DsListBean) {
            return ((DsListBean) m_parent).getValueFromParent(fieldName, valueField);
        } else {
            copyFld = ((DsBean) m_parent).getFieldByName(fieldName);
            if (copyFld != null) {
                valueField.setObjectValue(copyFld.getObjectValue());
                return true;
            } else
                return m_parent.getValueFromParent(fieldName, valueField);
        }
    }

    /**
     * Returns the parent bean for this bean.
     * 
     * @return the parent bean, or null if none
     */
    IPersistent getParent() {
        return m_parent;
    }

    /**
     * Returns the transaction bean, which is this object.
     */
    public IPersistent getTransactionBean() {
        return this;
    }

    public String getType() {
        return m_name;
    }

    /**
     * DS context is used when associating persistent classes to an application.
     * 
     * @return the context.
     */
    DsContext getDsContext() {
        return m_dsContext;
    }

    void commit() throws DataServicesException {
        SqlProcessor sqlProc = new SqlProcessor();
        sqlProc.commit(this);
    }

    void rollback() throws DataServicesException {
        SqlProcessor sqlProc = new SqlProcessor();
        sqlProc.rollback(this);
    }

    public boolean isDirty() {
        // States 2 to 5 (updated, inserted, deleted, erased) count as dirty. 0 and any other value
        // do not.
        switch (m_state) {
            case 2: // updated
            case 3: // inserted
            case 4: // deleted
            case 5: // erased
                return true;
            default:
                return false;
        }
    }

    public void setDataContext(DataContext appContext) {
        m_dsContext.setAppContext(appContext);
    }

    void setParent(DsPersistent parent) {
        m_parent = parent;
    }

    boolean appContextNotSet() {
        return m_dsContext.appContextNotSet();
    }

    /**
     * Sets the query hint which may be used to affect query operation.
     * 
     * @param queryHint
     *            the query hint for use in database system.
     */
    public void setQueryHint(String queryHint) {
        m_dsContext.setQueryHint(queryHint);
    }

    void setInTransaction(ITransaction trans) {
        m_transaction = trans;
    }

    public boolean inTransaction() {
        return (m_transaction != null);
    }

    boolean supportsTransactions() {
        return true;
    }

    public boolean isInserted() {
        if (m_state == 3)
            return true;
        else
            return false;
    }

    public boolean isUpdated() {
        if (m_state == 2)
            return true;
        else
            return false;
    }

    public boolean isDeleted() {
        if (m_state == 4)
            return true;
        else
            return false;
    }

    public boolean isErased() {
        if (m_state == 5)
            return true;
        else
            return false;
    }

    abstract void raiseUpdate();

    /*
     * Resets the state of this bean and its descendant beans.
     */
    abstract void resetState(boolean committed);

    public boolean moreResults() {
        return m_moreResults;
    }

    void setMoreResults(boolean moreRslts) {
        m_moreResults = moreRslts;
    }

    /**
     * Converts persistent object to an xml DOM.
     * 
     * @return the dom document.
     */
    abstract Document serializeToXml() throws DataServicesException;

    /**
     * Lock the DsBean object to prevent concurrent posting by multiple threads. Waiting threads poll until the lock is free.
     * 
     * @return true if object locked, false if locking failed (post error occurred).
     */
    boolean lockBean() throws DataServicesException {
        // A count of 1 means this caller now holds the lock. A higher count means another holder
        // exists, so the increment is undone below and the caller becomes a waiter.
        if (tryFirstLock()) // if no lock currently pending
            return true;
        else {
            log.error("Failed to lock DsBean: " + getType() + " - Check for multiple post error");

            // Polls every 100 ms with no timeout, so this loop never ends if the lock is never
            // freed. An interrupt ends the wait and returns false.
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    synchronized (this) {
                        m_lockWaitCount--;
                    }
                    return false;
                }

                // while other threads are also waiting, try to take the lock
                synchronized (this) {
                if (m_lockWaitCount > 1) {
                    if (m_lockCount == 0 && retryLock()) {
                        return true;
                    }
                } else // this is the last thread waiting for the lock
                {
                    // The last waiter never takes the lock. Once the lock is free, it leaves the
                    // wait count and either rethrows the exception saved by the holder or returns
                    // false. The exception is cleared so it is thrown only once. In both cases the
                    // caller does not hold the lock and must not call freeLock.
                    if (m_lockCount == 0) {
                        m_lockWaitCount--; // let it proceed, but decrease thread
                                           // count
                        if (m_exception != null) {
                            DataServicesException ex = m_exception;
                            m_exception = null; // clear previous exception
                            throw ex;
                        }

                        return false;
                    }
                }
                }
            }
        }
    }

    /**
     * Retries previously failed lockBean.
     * 
     * @return true if the lock is now set, false if not.
     */
    private synchronized boolean tryFirstLock() {
        m_lockCount++;
        if (m_lockCount == 1)
            return true;
        m_lockCount--;
        m_lockWaitCount++;
        return false;
    }

    synchronized boolean retryLock() {
        // Same test as lockBean: only the increment that takes the count from 0 to 1 wins. Any
        // other increment is undone.
        m_lockCount++;
        if (m_lockCount == 1) {
            m_lockWaitCount--;
            return true;
        } else {
            m_lockCount--;
            return false;
        }
    }

    /**
     * Release a locked DsBean object.
     */
    synchronized void freeLock() {
        // Only for a caller whose lockBean or retryLock returned true. An extra call drops the
        // count below zero, and after that lockBean never sees a count of 1.
        m_lockCount--;
    }

    /*
     * Saves the exception while threads are waiting for the lock, so that lockBean can rethrow it.
     */
    synchronized void saveException(DataServicesException ex) {
        // Stored only while some thread is waiting, so the last waiter in lockBean can rethrow it.
        // With no waiters the exception is dropped.
        if (m_lockWaitCount > 0) {
            m_exception = ex;
        }
    }

    synchronized void clearException() {
        m_exception = null;
    }
}
