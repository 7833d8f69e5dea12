/*
 * Carries a date field name and its start and end timestamps, unchanged, to a commerce search.
 * There are no setters, and neither the order of the dates nor non-null values is checked.
 */
package com.selnolia.apps.commerce.query;

import com.selnolia.api.apps.commerce.query.ICommerceQueryDateField;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A date range of a commerce search.
 */
public class CommerceQueryDateField implements ICommerceQueryDateField, Serializable {

  protected String dateFieldName;
  protected Timestamp startDate;
  protected Timestamp endDate;

  public CommerceQueryDateField(String dateFieldName, Timestamp startDate, Timestamp endDate) {
    this.dateFieldName = dateFieldName;
    this.startDate = startDate;
    this.endDate = endDate;
  }

  public String getDateFieldName() {
    return dateFieldName;
  }

  public Timestamp getStartDate() {
    return startDate;
  }

  public Timestamp getEndDate() {
    return endDate;
  }
}
