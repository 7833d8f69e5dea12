/*
 * Holds at most one condition list item, set and read through synchronized put and get, next to a
 * last-modified time that the caller keeps.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.apps.pricingMgr.priceListRules.IListCache;
import com.selnolia.api.apps.pricingMgr.priceListRules.IListItem;

import java.io.Serializable;

/**
 * Cache entry holding one condition list.
 */
public class ListCache implements IListCache, Serializable {

  private IListItem item = null;
  /**
   * Zero until setLastModified is called.
   */
  private long lastModified = 0;

  public ListCache() {
  }

  public String getListName() {
    // Null until an item has been put.
    return (item == null) ? null : item.getListName();
  }

  public synchronized IListItem get() {
    return item;
  }

  public synchronized void put(IListItem item) {
    this.item = item;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
}
