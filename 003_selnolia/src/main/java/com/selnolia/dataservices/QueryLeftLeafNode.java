package com.selnolia.dataservices;

/** 
 * QueryLeftLeafNode Class (public) 
 * 
 * A leaf node of a query tree holding a key.
 *
 */
public class QueryLeftLeafNode extends QueryLeafNode{    
    private String m_Key;

    // Constructor
    public QueryLeftLeafNode(String key) { 
        m_Key = key;
    } 

    public void setKey(String key) {
        m_Key = key;
    }

    public String getKey() {
        return m_Key;
    }

    /**
     * This should never be called; used only implicitly by
     * subclasses.
     */
    protected QueryLeftLeafNode() {}
}
