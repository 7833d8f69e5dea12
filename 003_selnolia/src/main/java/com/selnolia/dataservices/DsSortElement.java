package com.selnolia.dataservices;

/**
 * Abstracts an individual piece of query 'sortBy'.
 * <P>
 *
 */
public class DsSortElement {
  private String  m_sortBy;
  private boolean m_ascending;

  /**
   * Immutable pair of a sort field name and its direction; true means ascending.
   */
  public DsSortElement (String sortBy, boolean ascending) {
    m_sortBy = sortBy;
    m_ascending = ascending;
  }

  String getSortBy () {
    return m_sortBy;
  }

  boolean isAscending () {
    return m_ascending;
  }
}
