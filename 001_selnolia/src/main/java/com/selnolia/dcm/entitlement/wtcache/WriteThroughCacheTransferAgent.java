package com.selnolia.dcm.entitlement.wtcache;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaException;

import java.util.Map;

/**
 * Moves the objects of a WriteThroughCache to and from their store.
 */
public interface WriteThroughCacheTransferAgent {

  /**
   * Reads the object with the key from the store, null if there is none.
   */
  public Object fetch(WTCPrimaryKey key);

  /**
   * The objects whose element has the value, as a map of primary key value to object.
   */
  public Map findByElementValue(String elementName, Object value) throws ICCException;

  /**
   * Writes the object to the store and returns its key.
   */
  public WTCPrimaryKey store(Object item) throws SelnoliaException;

  /**
   * Whether the cache may keep the object.
   */
  public boolean shouldCache(Object obj);
}
