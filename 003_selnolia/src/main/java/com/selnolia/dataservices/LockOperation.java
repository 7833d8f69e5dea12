package com.selnolia.dataservices;

/**
 * LockOperation is a specialized single context, single strategy primitive
 * tuned to perform LOCKING database query.
 */
class LockOperation extends Operation implements Cloneable {

    /**
     * Package protected constructor.
     */
    LockOperation()
    {
        super();
    }

    /**
     * Constructor with strategy name and keyWhereClause.
     */
    LockOperation(String opString, String keyWhereClause)
    {
        // The no-argument super() constructor still runs implicitly before these fields are set.
        m_operationStr = opString;
        m_keyWhereClause = keyWhereClause;
    }

    boolean isSQLStoredProcOperation()
    {
        return false;
    }

    /**
     * The copy carries only the operation string and key where clause. No other inherited state is
     * copied.
     */
    protected Object clone()
    {
        LockOperation newOp = new LockOperation(m_operationStr,
                                                m_keyWhereClause);

        return newOp;
    }

    boolean usesResultSet()
    {
        return true;
    }
}
