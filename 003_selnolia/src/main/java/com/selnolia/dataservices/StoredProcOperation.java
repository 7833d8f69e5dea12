/*
 * Represents a stored-procedure call whose text is fixed at construction: buildOperationString
 * leaves it unchanged, and whether the call yields a result set comes from a constructor flag.
 * clone builds a new instance from the same text and flag.
 */
package com.selnolia.dataservices;

import java.io.StringWriter;

class StoredProcOperation extends Operation implements Cloneable
{
    private boolean m_usesResultSet;

    StoredProcOperation(String opString, boolean usesResultSet)
    {
        m_operationStr = opString;
        m_usesResultSet = usesResultSet;
    }

    /**
     * Empty because the procedure text is used as given; context, criteria and ordering are
     * ignored.
     */
    @Override
    void buildOperationString(DsContext dsContext,
                              DataSourceInfo dsInfo,
                              boolean inclInactive,
                              String criteria, 
                              String orderBy)
    {

    }

    boolean usesResultSet()
    {
        return m_usesResultSet;
    }

    boolean isSQLStoredProcOperation()
    {
        return true;
    }

    protected Object clone()
    {
        StoredProcOperation newOp = new StoredProcOperation(m_operationStr, m_usesResultSet);
        return newOp;
    }
    
    public String toString()
    {
        StringWriter buffer = new StringWriter();
        
        return buffer.toString();
    }
}
