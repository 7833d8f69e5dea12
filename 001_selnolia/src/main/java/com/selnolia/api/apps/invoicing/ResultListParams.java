package com.selnolia.api.apps.invoicing;

/**
 * How a list of invoices or invoice lines is returned: sort field and order, the most rows to
 * fetch (-1 for the data layer's default) and the page size (-1 for no paging).
 */
public class ResultListParams {

  /** Data element the list is sorted by; null for no sort. */
  public String sortByField = null;

  /** True to sort ascending. */
  public boolean bAscending = false;

  /** Most rows to fetch; -1 for the default. */
  public int maxResults = -1;

  /** Rows per page; -1 for no paging. */
  public int numRows = -1;
}
