/*
 * Sends logger level changes to other service instances and applies the changes they send.
 * notifyRefresh wraps a LoggerChangeList in a RefreshValue stamped with this handler's service id
 * and puts it into the cache under the handler's key. RefreshHandler passes values from other ids
 * to refreshReceived, which sets each listed logger's level.
 */
package com.selnolia.cacheservice.distributed;

import java.io.Serializable;
import java.util.Vector;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;

public class LoggingRefreshHandler extends RefreshHandler
{
  private static final Logger log =
    LogManager.getLogger(LoggingRefreshHandler.class);

  public LoggingRefreshHandler(String key)
  {
    super(key);
  }

  public void notifyRefresh(Object obj)
  {
    log.info("> notifyRefresh");
    if (!(obj instanceof LoggerChangeList && obj instanceof RefreshCacheElement)) {
      log.warn("Object is of wrong type. No action taken.");
      return;
    }

    Cache cache = getCache();
    // With no cache available, the change is not sent at all.
    if (cache == null)
      return;

    String key = getKey();
    Serializable value =
      new RefreshValue((RefreshCacheElement)obj, getServiceId());
    Element element = new Element(key, value);
    // Every send reuses the same key, so a new list replaces the previous one and can reach
    // listeners as an update rather than a put; RefreshHandler handles both.
    cache.put(element);
    log.info("< notifyRefresh");
  }

  public void refreshReceived(Object obj)
  {
    log.info("> refreshReceived");
    if (!(obj instanceof RefreshValue)) {
      log.warn("Object is not RefreshValue. No action taken.");
      return;
    }
    RefreshValue refValue = (RefreshValue)obj;
    RefreshCacheElement refreshElement = refValue.getRefreshCacheElement();
    if (!(refreshElement instanceof LoggerChangeList)) {
      log.info("Object is not LoggerChangeList. No action taken.");
      return;
    }
    LoggerChangeList loggerChanges = (LoggerChangeList)refreshElement;
    Vector list = loggerChanges.getEntryList();
    if (list == null)
      return;

    // Entries are applied in list order, so if a logger appears twice, the later level wins.
    for (int i = 0; i < list.size(); i++) {
      LogDetailEntry entry = (LogDetailEntry)list.get(i);
      String loggerName = entry.getName();
      String loggerLevel = entry.getLevel();
      setThreshold(loggerName, loggerLevel);
      if (log.isDebugEnabled()) {
        log.debug("Log level of '" + loggerName + "' changed to " + loggerLevel);
      }
    }

    log.info("< refreshReceived");
  }

  private void setThreshold(String cat, String level)
  {
    final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    ctx.getConfiguration();
    if (log.isDebugEnabled())
      log.debug("> setThreshold");
    // "*" sets every logger, "root" only the root logger
    if (cat.equals("*")) {
      Configurator.setAllLevels(LogManager.getRootLogger().getName(), Level.toLevel(level, Level.INFO));
    } else if (cat.equals("root"))  {
      Configurator.setRootLevel(Level.toLevel(level, Level.INFO));
    } else {
      // Level.toLevel falls back to INFO for a string it does not recognise, so an entry of
      // ("app", "verbose") sets logger app to INFO.
      Configurator.setLevel(cat, Level.toLevel(level, Level.INFO));
    }
    if (log.isDebugEnabled())
      log.debug("< setThreshold");
  }


}
