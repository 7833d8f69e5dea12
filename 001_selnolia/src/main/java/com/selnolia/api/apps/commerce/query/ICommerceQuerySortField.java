package com.selnolia.api.apps.commerce.query;

/**
 * A field a commerce search sorts by, and the order (true: descending).
 */
public interface ICommerceQuerySortField {

  String getSortField();

  void setSortField(String sortField);

  Boolean getSortOrder();

  void setSortOrder(Boolean sortOrder);
}
