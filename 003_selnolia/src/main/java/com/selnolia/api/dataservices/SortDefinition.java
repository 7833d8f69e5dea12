package com.selnolia.api.dataservices;

import java.io.Serializable;

/**
 * One sort entry of a query: the field name to order by and its direction.
 */
public class SortDefinition implements Serializable {
    private String m_sortBy;
    private boolean m_ascending;

    /**
     * @param sortBy the field to sort the query results on
     * @param ascending true to sort in ascending order, false for descending
     */
    public SortDefinition(String sortBy, boolean ascending) {
        m_sortBy = sortBy;
        m_ascending = ascending;
    }

    public String getSortBy() {
        return m_sortBy;
    }

    public boolean getAscending() {
        return m_ascending;
    }
}
