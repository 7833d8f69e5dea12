/*
 * Implements every Ehcache CacheEventListener callback as a debug log line and takes no other
 * action. It keeps no state beyond the static logger, so clone hands back a fresh instance.
 */
package com.selnolia.cacheservice.distributed;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultCacheEventListener
  implements CacheEventListener
{
  private static final Logger log = LogManager.getLogger(DefaultCacheEventListener.class);

  public DefaultCacheEventListener()
  {
  }

  public Object clone()
    throws CloneNotSupportedException
  {
    // A new instance serves as a copy because the class has no instance fields to carry over.
    DefaultCacheEventListener listener = new DefaultCacheEventListener();
    return listener;

  }

  public void dispose()
  {
    // The isDebugEnabled check skips the logging call when debug output is off; each callback uses
    // the same guard.
    if (log.isDebugEnabled())
      log.debug("> dispose");
  }

  public void notifyElementEvicted(Ehcache cache, Element element)
  {
    if (log.isDebugEnabled())
      log.debug("> notifyElementEvicted");
  }

  public void notifyElementExpired(Ehcache cache, Element element)
  {
    if (log.isDebugEnabled())
      log.debug("> notifyElementExpired");
  }

  public void notifyElementPut(Ehcache cache, Element element)
    throws CacheException
  {
    if (log.isDebugEnabled()) {
      log.debug("> notifyElementPut");
    }
  }

  public void notifyElementRemoved(Ehcache cache, Element element)
    throws CacheException
  {
    if (log.isDebugEnabled())
      log.debug("> notifyElementRemoved");
  }

  public void notifyElementUpdated(Ehcache cache, Element element)
    throws CacheException
  {
    if (log.isDebugEnabled())
      log.debug("> notifyElementUpdated");
  }

  public void notifyRemoveAll(Ehcache cache)
  {
    if (log.isDebugEnabled())
      log.debug("> dispose");
  }


}
