package com.selnolia.api.apps.pricingMgr.priceListRules;

import java.sql.Timestamp;
import java.util.List;

/**
 * A condition list of price list assignments: its name, values and last update date.
 */
public interface IListItem {

  public String getListName();

  public Timestamp getLastUpdateDate();

  /** @return the String values of the list */
  public List getValues();
}
