/*
 * Builds a binary tree for one query condition on a key. A string value containing " AND " or " OR
 * " is split into child subtrees joined by that connective; any other value becomes a pair of
 * leaves, with the key on the left and the value on the right. Callers walk the tree through
 * getOperator and the left and right node getters.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.QueryField;

/** 
 * QuerySubTree Class (public) 
 * 
 * This class contains the header definition for a tree. 
 *
 */
public class QuerySubTree extends QueryLeafNode {
    private int m_Operator;
    private QueryLeafNode leftSelnoliaNode;
	private QueryLeafNode rightSelnoliaNode;
	
    //Constructor
    public QuerySubTree(QueryField qf) { 
        this(qf.getKey(), qf.getOperator(), qf.getValue()); 
    } 

    public QuerySubTree(String key, int operator, Object value) {
        m_Operator = operator;
		
		if (value instanceof String) {
            String valueString = (String)value;
			int index = -1;
			int length = valueString.length();
			
			// " AND " is tested before " OR ", so AND splits first: "a OR b AND c" becomes left "a
			// OR b", which is split again on OR, and right "c". Matching is case-sensitive and
			// needs the surrounding spaces.
			if ((index = valueString.indexOf(" AND ")) != -1) {
				String leftValue = valueString.substring(0, index);
				String rightValue = valueString.substring(index + 5, length);
			
				leftSelnoliaNode = new QuerySubTree(key, operator, leftValue);
				rightSelnoliaNode = new QuerySubTree(key, operator, rightValue);
				// The node's own operator is replaced by the connective code, while both children
				// keep the caller's comparison operator.
				m_Operator = 0; // AND
			} else if ((index = valueString.indexOf(" OR ")) != -1) {
				String leftValue = valueString.substring(0, index);
				String rightValue = valueString.substring(index + 4, length);
			
				leftSelnoliaNode = new QuerySubTree(key, operator, leftValue);
				rightSelnoliaNode = new QuerySubTree(key, operator, rightValue);
				m_Operator = 1; // OR
			} else {
		        leftSelnoliaNode = new QueryLeftLeafNode(key);
				rightSelnoliaNode = new QueryLeafNode(valueString);
			}
		} else {
	        leftSelnoliaNode = new QueryLeftLeafNode(key);
			rightSelnoliaNode = new QueryLeafNode(value);
		}
	}

    public int getOperator () {
        return m_Operator;
    }

    public QueryLeafNode getLeftSelnoliaNode() {
        return leftSelnoliaNode;
    }

	public  QueryLeafNode getRightSelnoliaNode() {
        return rightSelnoliaNode;
    }

    /**
     * This should never be called; used only implicitly.
     */
    protected QuerySubTree() {}
}
