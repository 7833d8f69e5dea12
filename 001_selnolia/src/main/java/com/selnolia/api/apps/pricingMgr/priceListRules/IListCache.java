package com.selnolia.api.apps.pricingMgr.priceListRules;

/**
 * Cache entry holding one condition list (see ListCacheFactory).
 */
public interface IListCache {

  /** @return the name of the list held, or null while empty */
  public String getListName();

  public IListItem get();

  public void put(IListItem item);

  /** @return the last update time of the list held (epoch milliseconds) */
  public long getLastModified();

  public void setLastModified(long lastModified);
}
