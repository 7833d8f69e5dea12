package com.selnolia.dcm.entitlement.wtcache;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A cache in front of a store: reads are answered from the cache when it holds the object, else
 * fetched through the transfer agent and kept (when the agent allows it); writes go to the store
 * at once and replace the cached object.
 */
public class WriteThroughCache {

  private static final Logger log = LogManager.getLogger(WriteThroughCache.class);

  private final WriteThroughCacheTransferAgent m_agent;

  /**
   * Primary key value -> object.
   */
  private final Map m_cache = new HashMap();

  public WriteThroughCache(WriteThroughCacheTransferAgent agent) {
    m_agent = agent;
  }

  public WriteThroughCacheTransferAgent getAgent() {
    return m_agent;
  }

  public Object fetch(WTCPrimaryKey key) {
    synchronized (m_cache) {
      Object obj = m_cache.get(key.getKey());
      if (obj != null) {
        return obj;
      }
    }
    Object obj = m_agent.fetch(key);
    if (obj != null && m_agent.shouldCache(obj)) {
      synchronized (m_cache) {
        Object cached = m_cache.get(key.getKey());
        if (cached != null) {
          return cached;
        }
        m_cache.put(key.getKey(), obj);
      }
    }
    return obj;
  }

  /**
   * Asks the store, then answers the cached instance for each object the cache already holds.
   */
  public Map findByElementValue(String elementName, Object value) throws ICCException {
    Map found = m_agent.findByElementValue(elementName, value);
    Map result = new HashMap();
    synchronized (m_cache) {
      Iterator iter = found.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        Object obj = entry.getValue();
        if (obj == null) {
          continue;
        }
        Object cached = m_cache.get(entry.getKey());
        if (cached != null) {
          obj = cached;
        } else if (m_agent.shouldCache(obj)) {
          m_cache.put(entry.getKey(), obj);
        }
        result.put(entry.getKey(), obj);
      }
    }
    return result;
  }

  public WTCPrimaryKey store(Object item) throws SelnoliaException {
    WTCPrimaryKey key = m_agent.store(item);
    synchronized (m_cache) {
      if (m_agent.shouldCache(item)) {
        m_cache.put(key.getKey(), item);
      } else {
        m_cache.remove(key.getKey());
      }
    }
    log.debug("Stored " + key);
    return key;
  }

  /**
   * Forgets every cached object.
   */
  public void clear() {
    synchronized (m_cache) {
      m_cache.clear();
    }
  }
}
