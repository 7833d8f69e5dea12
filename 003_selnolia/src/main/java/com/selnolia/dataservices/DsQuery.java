/*
 * A where clause is held as a tree of these nodes. A leaf has an element name, an operator and a
 * value list that parseValueList cleans up. A logical node joins m_left and m_right under one
 * operator. A subquery node keeps its subquery in m_left, so it is not a leaf. getValueCount and
 * getValueAt read the values after parsing, and reset clears a node so it can be filled again.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IDsQuery;

import java.io.PrintStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * <b> A nodal element in a comparison query. Provides enhanced nodes which reside between external where clause statements and
 * internal query representation of where clause. </b>
 */

public class DsQuery implements IDsQuery, Serializable {
    private int m_operator;
    private DsQuery m_left = null;
    private DsQuery m_right = null;
    private String m_elementName = null;
    private String m_returnElement = null;
    private List m_values = null;
    private boolean m_isString = false;
    private boolean m_usesWildCard = false;
    private boolean m_hasNullValue = false;
    private boolean m_showInactive = false;
    private String m_subqueryDataObjName = null;
    private int m_dataType = 0;
    private String m_queryHint = null; // acts as a query "hint"
    /**
     * Both markers are matched with String.indexOf. The SQL marker is a char so that it can be
     * appended to a StringBuffer.
     */
    private static final String ESCAPE = new String("\\");
    private static final String WILD_CARD = new String("*");
    private static final char SQL_WILD_CARD = '%';

    /**
     * The value is appended to any existing list instead of replacing it, and parseValueList then
     * runs again over the whole list.
     */
    public void setFirstWhereClause(String elementName, int operator, Object value) {
        m_operator = operator;
        m_elementName = elementName;
        if (m_values == null) {
            m_values = new ArrayList(1);
        }
        m_values.add(value);
        parseValueList();
    }

    public void setSubQuery(String elementName, String subDataObjName, String returnElement, IDsQuery subQuery,
            boolean showInactive, int subQueryOp, String queryHint) {
        m_subqueryDataObjName = subDataObjName;
        m_elementName = elementName;
        m_returnElement = returnElement;
        m_operator = subQueryOp;
        // Putting the subquery in m_left, with m_right left null, makes isFinal return false for
        // this node.
        m_left = (DsQuery) subQuery;
        m_showInactive = showInactive;
        m_queryHint = queryHint;
    }

    public void addListComparison(String elementName, int operator, List values) {
        m_operator = operator;
        m_elementName = elementName;

        // A null list ends up as one null entry. parseValueList removes that entry and sets
        // m_hasNullValue, so "no values" means "compare with NULL".
        if (values == null)
        {
            if (m_values == null) {
                m_values = new ArrayList(1);
            }
            m_values.add(null);
        } else {
            // The caller's list itself is kept, so the parsing below edits it in place.
            m_values = values;

            if (m_values.size() == 0) {
                m_values.add(null);
            }
        }
        parseValueList();
    }

    public void joinQueries(IDsQuery left, int logicalOperator, IDsQuery right) {
        m_operator = logicalOperator;
        m_left = (DsQuery) left;
        m_right = (DsQuery) right;
    }

    /**
     * Builds a right-leaning chain. For nodes [a, b, c], this node gets a on the left and a new
     * node on the right that joins b and c. remove(0) consumes the caller's list.
     */
    public void joinQueryList(int logicalOperator, List nodes) {
        m_operator = logicalOperator;

        switch (nodes.size()) {
            // With fewer than two nodes only the operator is set and both children stay null, so
            // isFinal reports a leaf.
            case 0: // should not get here.
            case 1: // should not get here.
                return;
            case 2:
                m_left = (DsQuery) nodes.get(0);
                m_right = (DsQuery) nodes.get(1);
                return;
            default:
                m_left = (DsQuery) nodes.remove(0); // remove the first node from
                                                    // the list.
                m_right = new DsQuery();
                m_right.joinQueryList(logicalOperator, nodes);
                return;
        }
    }

    /**
     * Processes the value list. Null entries and empty or "NULL" strings are removed and flagged as a null value. Strings
     * containing '*' (wild card character) are prepared for a SQL "like" operation; '\' escapes the following character.
     */
    private void parseValueList() {
        int idx = 0;
        Object curValue = null;
        StringBuffer outBuffer = null;
        StringBuffer inBuffer = null;
        int lastIdx = 0;
        int wildIdx = 0;
        int escapeIdx = 0;

        for (idx = 0; idx < m_values.size(); idx++) {
            curValue = m_values.get(idx);

            if (curValue == null) {
                m_hasNullValue = true;
                // The post-decrement undoes the loop's increment after the removal, so the element
                // that shifted into this slot is checked next.
                m_values.remove(idx--);
            } else if (curValue instanceof String) {
                if (((String) curValue).length() == 0 || ((String) curValue).equalsIgnoreCase("NULL")) {
                    m_hasNullValue = true;
                    m_values.remove(idx--);
                } else {
                    // Any non-null string sets the type to STRING, even if an earlier non-string
                    // value had already set another type.
                    m_dataType = DsDataType.STRING;

                    // For operator 4 or 15 the string is upper-cased before wildcard handling, and
                    // the upper-cased text is what gets stored.
                    if (m_operator == 4 || m_operator == 15) {
                        curValue = ((String) curValue).toUpperCase();
                    }

                    if (((String) curValue).lastIndexOf(WILD_CARD) > -1 || ((String) curValue).lastIndexOf(ESCAPE) > -1) {
                        outBuffer = new StringBuffer();
                        inBuffer = new StringBuffer((String) curValue);

                        wildIdx = inBuffer.indexOf(WILD_CARD);
                        escapeIdx = inBuffer.indexOf(ESCAPE);
                        lastIdx = 0;
                        // Each pass handles whichever marker comes first. For example, a*b\*c
                        // becomes a%b*c: the first * turns into %, and the escaped * is copied as
                        // it is. m_usesWildCard is set only by an unescaped *.
                        while (wildIdx > -1 || escapeIdx > -1) {
                            // When no escape remains (escapeIdx < 0), the wildcard branch runs.
                            // When no wildcard remains, wildIdx is -1, so the escape branch runs.
                            if ((wildIdx > -1 && wildIdx < escapeIdx) || escapeIdx < 0) {
                                outBuffer.append(inBuffer.substring(lastIdx, wildIdx));
                                outBuffer.append(SQL_WILD_CARD);
                                lastIdx = wildIdx + 1;
                                m_usesWildCard = true;
                            } else {
                                outBuffer.append(inBuffer.substring(lastIdx, escapeIdx));

                                // copy escaped character without a matching
                                // escape char
                                if (escapeIdx + 1 < inBuffer.length()) {
                                    outBuffer.append(inBuffer.charAt(escapeIdx + 1));
                                }
                                lastIdx = escapeIdx + 2;
                            }

                            wildIdx = inBuffer.indexOf(WILD_CARD, lastIdx);
                            escapeIdx = inBuffer.indexOf(ESCAPE, lastIdx);
                        }

                        if (lastIdx < inBuffer.length()) {
                            outBuffer.append(inBuffer.substring(lastIdx));
                        }
                        m_values.set(idx, outBuffer.toString());
                    } else {
                        // This writes back the possibly upper-cased string that has no markers.
                        m_values.set(idx, curValue);
                    }
                }
            } else if (m_dataType == DsDataType.NOT_SET) {
                if (curValue instanceof Boolean) {
                    m_dataType = DsDataType.BOOLEAN;
                } else if (curValue instanceof Timestamp) {
                    m_dataType = DsDataType.DATE;
                } else if (curValue instanceof BigDecimal) {
                    m_dataType = DsDataType.DECIMAL;
                } else if (curValue instanceof Double) {
                    m_dataType = DsDataType.DOUBLE;
                } else if (curValue instanceof Long) {
                    m_dataType = DsDataType.LONG;
                } else {
                    m_dataType = DsDataType.OBJECT;
                }
            }
        }

    }

    String getElementName() {
        return m_elementName;
    }

    String getReturnElement() {
        return m_returnElement;
    }

    String getSubqueryDataObjName() {
        return m_subqueryDataObjName;
    }

    List getValues() {
        return m_values;
    }

    Object getValueAt(int index) {
        // An index out of range still makes List.get throw. Null is returned only when no value
        // list exists.
        if (m_values != null) {
            return m_values.get(index);
        } else {
            return null;
        }
    }

    int getValueCount() {
        if (m_values == null) {
            return 0;
        }

        return m_values.size();
    }

    int getOperator() {
        return m_operator;
    }

    DsQuery getLeft() {
        return m_left;
    }

    DsQuery getRight() {
        return m_right;
    }

    /**
     * Logical and subquery nodes both set m_left, so only plain comparisons count as final.
     */
    boolean isFinal() {
        if (m_left == null) {
            return true;
        } else {
            return false;
        }
    }

    int getDataType() {
        return m_dataType;
    }

    boolean hasNullValue() {
        return m_hasNullValue;
    }

    boolean usesWildCard() {
        return m_usesWildCard;
    }

    /*
     * Returns true if inactive values are to be included in the sub-query. The default is false.
     */
    boolean showInactive() {
        return m_showInactive;
    }

    String getQueryHint() {
        return m_queryHint;
    }

    boolean hasQueryHint() {
        if (m_queryHint == null) {
            return false;
        } else {
            return true;
        }
    }

    // Intentionally empty.
    public void freeQuery(IDsQuery headNode) {
    }

    /**
     * The operator becomes -1, and the existing value list is cleared in place rather than
     * dropped. After addListComparison, that list is the caller's.
     */
    public void reset() {
        m_operator = -1;
        m_elementName = null;
        if (m_values != null) {
            m_values.clear();
        }
        m_left = null;
        m_right = null;
        m_hasNullValue = false;
        m_isString = false;
        m_usesWildCard = false;
        m_subqueryDataObjName = null;
        m_showInactive = false;
        m_dataType = 0;
        m_queryHint = null;
    }

    public void debugPrint(String str, PrintStream out) {
        Object val = null;

        out.println(str + " - operator    : " + Integer.toString(m_operator));
        out.println(str + " - element name: " + m_elementName);

        if (hasNullValue()) {
            out.println(str + " - includes NULL value ");
        }

        // Null entries were removed by parseValueList, so each value printed here comes from a
        // parsed list.
        if (m_values != null) {
            for (int idx = 0; idx < m_values.size(); idx++) {
                val = m_values.get(idx);
                out.println(str + " - value " + Integer.toString(idx) + ": " + val.toString());
            }
        }

        if (m_left != null) {
            // The prefix grows at each level, which shows the path from the root to every nested
            // node.
            m_left.debugPrint(str + " - Left ", out);
        }

        if (m_right != null) {
            m_right.debugPrint(str + " - Right", out);
        }
    }
}
