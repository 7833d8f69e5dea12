/*
 * Groups the insert, delete, update, erase, lock and stored-procedure operations used for one data
 * object, each a separate Operation carrying its own SQL string and statement handles. The
 * constructor builds the first five from SQL text, while the stored-procedure operation stays null
 * until setStoredProcOperation is called. clone creates fresh operations from the same text, so a
 * copy does not share statement, result or bound-SQL state, except the stored-procedure operation,
 * which both copies reference.
 */
package com.selnolia.dataservices;

/**
 * Operations Class (package scope only)
 */
class Operations implements Cloneable {
    private Operation    m_insertOperation    = null;
    private Operation    m_deleteOperation    = null;
    private Operation    m_eraseOperation     = null;
    private LockOperation m_lockOperation      = null;
    private Operation    m_storedProcOperation = null;
    private UpdateOperation m_updateOperation  = null;

    Operations(String insertStr, String deleteStr, String updateStr,
                String eraseStr, String lockStr, String keyWhereClause) {
        // Only the update operation receives the key where clause; the others are built with none,
        // so their getKeyWhereClause returns null.
        m_insertOperation  = new Operation(insertStr, null);
        m_deleteOperation  = new Operation(deleteStr, null);
        m_updateOperation  = new UpdateOperation(updateStr, keyWhereClause);
        m_eraseOperation   = new Operation(eraseStr, null);
        m_lockOperation    = new LockOperation(lockStr, null);
    }
    
    Operation getInsertOperation() {
        return m_insertOperation;
    }

    void setInsertOperation(Operation op) {
        m_insertOperation = op;
    }

    Operation getDeleteOperation() {
        return m_deleteOperation;
    }

    void setDeleteOperation(Operation op) {
        m_deleteOperation = op;
    }

    UpdateOperation getUpdateOperation() {
        return m_updateOperation;
    }

    void setUpdateOperation(UpdateOperation op) {
        m_updateOperation = op;
    }

    LockOperation getLockOperation() {
        return m_lockOperation;
    }

    void setLockOperation(LockOperation op) {
        m_lockOperation = op;
    }

    Operation getEraseOperation()  {
        return m_eraseOperation;
    }

    void setEraseOperation(Operation op) {
        m_eraseOperation = op;
    }

    Operation getStoredProcOperation() {
        return m_storedProcOperation;
    }

    void setStoredProcOperation(Operation op) {
        m_storedProcOperation = op;
    }
    
    /**
     * Creates new operations from the operation strings; the stored
     * procedure operation is shared with the copy.
     *
     * @return The cloned Operations
     */
    protected Object clone() {
        // Rebuilds from the operation strings only, so all five operations must be non-null, and
        // any subclass installed through setInsertOperation, setDeleteOperation or
        // setEraseOperation comes back as a plain Operation.
        Operations newOps = new Operations(m_insertOperation.getOperationString(),
            m_deleteOperation.getOperationString(), m_updateOperation.getOperationString(), 
            m_eraseOperation.getOperationString(), m_lockOperation.getOperationString(),
            m_updateOperation.getKeyWhereClause());
        newOps.setStoredProcOperation(m_storedProcOperation);
        
        return newOps;
    }
}
