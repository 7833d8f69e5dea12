/*
 * Holds a condition list's name, description, update time and values as given to its constructor,
 * read back through getters.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.apps.pricingMgr.priceListRules.IListItem;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A condition list of the price list assignment rules, as cached for the rules.
 */
public class ListItem implements IListItem, Serializable {

  private String listName;
  private String description;
  private Timestamp lastUpdateDate;
  private List values;

  public ListItem(String listName, String description, Timestamp lastUpdateDate, List values) {
    this.listName = listName;
    this.description = description;
    this.lastUpdateDate = lastUpdateDate;
    // The given list is kept, not copied, so later changes by the caller show through getValues;
    // null becomes an empty list so callers can iterate without a null check.
    this.values = (values == null) ? new ArrayList() : values;
  }

  public String getListName() {
    return listName;
  }

  public String getDescription() {
    return description;
  }

  public Timestamp getLastUpdateDate() {
    return lastUpdateDate;
  }

  public List getValues() {
    return values;
  }
}
