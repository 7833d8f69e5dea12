package com.selnolia.dataservices;

/** 
 * QueryLeafNode Class (public) 
 * 
 * A leaf node of a query tree holding a value.
 *
 */
public class QueryLeafNode {
    private Object m_Name;

    // Constructor
    public QueryLeafNode(Object name) { 
        m_Name = name;
    } 

    public void setNodeValue(Object name) {
        m_Name = name;
    }

    public Object getName() {
        return m_Name;
    }

    /**
     * This should never be called this just gets called
     * implicitly by QueryLeftLeafNode & QuerySubTree
     */
    protected QueryLeafNode() {}
}
