package com.selnolia.dataservices;

import java.util.Iterator;
import java.util.Vector;

/**
 * Represents a join between a data bean and another data bean or stored procedure.
 */

public class DsMetaJoin {
    private String m_doObjName; // name of data bean or procedure being joined
    private String m_table; // name of table being joined
    private String m_alias; // table alias
    private Vector m_parentColumns; // parent columns in join
    private Vector m_childColumns; // child columns in join
    private boolean m_leftOuter; // if true, then join is left outer join
    private String m_joinCriteria;
    private boolean m_isLocalized; // true if direct member of this data object
    private boolean m_showInactive;

    /**
     * Leaves both column vectors null, so getParentColumns and getChildColumns throw
     * NullPointerException unless the vectors are assigned before use.
     */
    DsMetaJoin() {
    }

    /**
     * Creates a join from the specified join information.
     * 
     * @param parentColumns
     *            list of parent columns for join
     * @param childColumns
     *            list of child columns for join.
     * @param outerJoin
     *            If true, the join is a left outer join.
     * @param showInactive
     *            If true, inactive values from joined item are included. Otherwise only active values are included.
     * @param localized
     *            if true then the joined object is a direct member of this object (not a child of a member).
     * @param joinCriteria
     *            the raw join criteria text
     */
    public DsMetaJoin(Vector parentColumns, Vector childColumns, boolean outerJoin, boolean showInactive,
            boolean localized, String joinCriteria) {
        // The caller's vectors are kept by reference, not copied, so later changes to them show
        // through the column iterators.
        m_parentColumns = parentColumns;
        m_childColumns = childColumns;
        m_leftOuter = outerJoin;
        m_joinCriteria = joinCriteria;
        m_isLocalized = localized;
        m_showInactive = showInactive;
    }

    String getJoinCriteria() {
        return m_joinCriteria;
    }

    Iterator getParentColumns() {
        return m_parentColumns.iterator();
    }

    Iterator getChildColumns() {
        return m_childColumns.iterator();
    }

    boolean isLeftOuter() {
        return m_leftOuter;
    }

    boolean showInactive() {
        return m_showInactive;
    }

    /**
     * Overrides the outer-join flag given at construction.
     */
    void setJoinType(boolean isLeftOuter) {
        m_leftOuter = isLeftOuter;
    }

    boolean isLocalized() {
        return m_isLocalized;
    }

    /**
     * One-way: this class has no method that clears the flag.
     */
    void markLocalized() {
        m_isLocalized = true;
    }

    boolean isOneToMany() {
        return false;
    } // this is not a one-to-many join.
}
