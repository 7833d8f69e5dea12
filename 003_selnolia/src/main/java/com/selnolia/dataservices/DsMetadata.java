package com.selnolia.dataservices;

import java.io.Serializable;

public abstract class DsMetadata implements Serializable {
    // used for IN/OUT types for Stored Procedures
    static final int COLUMN = 0;
    static final int IN_PARAMETER = 1;
    static final int OUT_PARAMETER = 2;
    static final int RESULT_PARAMETER = 3;

    static final int PARAMETER_NOT_SUPPORTED_FOR_TABLE = -1;

    protected int m_paramType = COLUMN; // not == 0 if IN_PARAM | OUT_PARAM | RESULT_PARAM
    protected String m_elementName; // xml tag name of table column
    protected String m_tableName; // name of table this field is assigned to
    protected String m_tableAlias; // alias of table this field is assigned to
    protected String m_uniqueName; // table alias followed by tag name
    protected boolean m_transient = false;

    /**
     * Bit mask read by the *Ok checks: 2 allows update, 4 insert and 8 delete.
     */
    protected int m_access;

    // Compares only the element name.
    public boolean equals(String elementName) {
        // A null name never matches. The comparison is case-sensitive and throws
        // NullPointerException if m_elementName is unset.
        if (elementName != null) {
            return m_elementName.equals(elementName);
        }
        return false;
    }

    public String getName() {
        return m_elementName;
    }

    boolean insertOk() {
        return (0 != (m_access & 4));
    }

    boolean updateOk() {
        return (0 != (m_access & 2));
    }

    boolean deleteOk() {
        return (0 != (m_access & 8));
    }

    boolean eraseOk() {
        return (0 != (m_access & 10));
    }

    String getUniqueName() {
        return m_uniqueName;
    }
}
