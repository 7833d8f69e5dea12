package com.selnolia.apps.commerce.query;

import com.selnolia.api.apps.commerce.query.ICommerceQuerySortField;

import java.io.Serializable;

/**
 * A sort field of a commerce search; a new one sorts by the update date, newest first.
 */
public class CommerceQuerySortField implements ICommerceQuerySortField, Serializable {

  protected String sortField = "UpdateDate";
  protected Boolean sortOrder = Boolean.TRUE;

  public String getSortField() {
    return sortField;
  }

  public void setSortField(String sortField) {
    this.sortField = sortField;
  }

  public Boolean getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(Boolean sortOrder) {
    this.sortOrder = sortOrder;
  }
}
