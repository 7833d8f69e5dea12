package com.selnolia.api.dataservices;

import java.io.Serializable;

/**
 * A QueryField is the atom for defining, formatting, and performing
 * a query.  Once created, it ties a key to a value
 * and an operator for comparing against that value.
 *
 * Many QueryFields can be joined together to construct complicated
 * queries.
 *
 */
public class QueryField implements Serializable {
    /**
     *  Constructor using the default comparison operator 2.
     *
     *  @param key the name of the column
     *  @param value the Object for which to compare the record's column payload
     */
    public QueryField(String key, Object value) {
        m_Key = key;
        m_Value = value;
        // Operator code 2 is the default, and QueryData maps only codes 4 and 6 to form fields.
        m_Operator = 2;
    }

    /**
     *  Primary constructor.
     *
     *  @param key the name of the column
     *  @param op the operator to use for comparing the value
     *  @param value the object for which to compare the record's data
     */
    public QueryField(String key, int op, Object value) {
        m_Key = key;
        m_Value = value;
        m_Operator = op;
    }

    public String getKey() {
        return m_Key;
    }

    public Object getValue() {
        return m_Value;
    }

    public int getOperator() {
        return m_Operator;
    }

    /**
     * Only the value can change after construction. Query and QueryData hold the same QueryField
     * objects, so both see the new value.
     */
    public void setValue(Object newValue) {
        m_Value = newValue;
    }

    private String m_Key;
    private Object m_Value;
    private int m_Operator;
}
