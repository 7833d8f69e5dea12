/*
 * Turns cache events into refresh calls for its subclasses. On each put or update it first runs
 * the inherited listener handling, then reads the element's RefreshValue. It calls refreshReceived
 * only when the value's service id differs from this handler's, so an instance ignores the change
 * it published itself.
 */
package com.selnolia.cacheservice.distributed;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class RefreshHandler extends DistributedEventListener
{

  private static final Logger log = LogManager.getLogger(RefreshHandler.class);

  abstract public void notifyRefresh(Object obj);

  abstract public void refreshReceived(Object obj);

  public RefreshHandler(String key)
  {
    super(key);
  }


  public void notifyElementUpdated(Ehcache cache, Element element)
    throws CacheException
  {
    if (log.isDebugEnabled())
      log.debug(" notifyElementUpdated");
    super.notifyElementUpdated(cache, element);
    // Every element in the listened cache must hold a RefreshValue; any other value fails this
    // cast with ClassCastException.
    RefreshValue value = (RefreshValue)element.getValue();
    if (isLocal(value)) {
      if (log.isDebugEnabled())
        log.debug(" received notifyElementUpdated from local node. Skip refreshReceived propagation.");
    } else {
      refreshReceived(value);
    }

  }

  // True when the value was published by this node's service instance
  private boolean isLocal(RefreshValue value)
  {
    String id0 = value.getServiceId();
    String id1 = getServiceId();
    return id0.equals(id1);
  }

  public void notifyElementPut(Ehcache cache, Element element)
    throws CacheException
  {
    if (log.isDebugEnabled())
      log.debug(" notifyElementPut");
    super.notifyElementPut(cache, element);
    RefreshValue value = (RefreshValue)element.getValue();
    if (isLocal(value)) {
      if (log.isDebugEnabled())
        log.debug(" received notifyElementPut from local node. Skip refreshReceived propagation.");
    } else {
      refreshReceived(value);
    }

  }

}
