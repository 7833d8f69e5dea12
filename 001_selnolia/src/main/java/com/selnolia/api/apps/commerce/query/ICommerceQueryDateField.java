package com.selnolia.api.apps.commerce.query;

import java.sql.Timestamp;

/**
 * A date range a commerce search restricts a date field to; either end may be open (null).
 */
public interface ICommerceQueryDateField {

  String getDateFieldName();

  Timestamp getStartDate();

  Timestamp getEndDate();
}
