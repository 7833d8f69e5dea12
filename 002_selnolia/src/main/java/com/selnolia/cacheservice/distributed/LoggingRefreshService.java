/*
 * Holds one LoggingRefreshHandler for the key com.selnolia.logging, created and registered with
 * DistributedEventService on the first getInstance call. notifyRefresh passes a change list
 * straight to that handler.
 */
package com.selnolia.cacheservice.distributed;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingRefreshService
{
  private static final Logger log =
    LogManager.getLogger(LoggingRefreshService.class);

  private static final LoggingRefreshService singleton =
    new LoggingRefreshService();

  private RefreshHandler handler;

  public LoggingRefreshService()
  {
  }

  public final synchronized static LoggingRefreshService getInstance()
  {
    RefreshHandler handler = singleton.getHandler();
    if (handler == null) {
      init();
    }
    return singleton;
  }

  private static void init()
  {
    log.info("< LoggingRefreshService init()");
    RefreshHandler handler =
      new LoggingRefreshHandler("com.selnolia.logging");
    // The handler is stored before registration, so if registration finds no cache, later
    // getInstance calls will not retry it.
    singleton.setHandler(handler);
    DistributedEventService.registerListener(handler);
    log.info("> LoggingRefreshService init()");
  }

  public RefreshHandler getHandler()
  {
    return handler;
  }

  private void setHandler(RefreshHandler handler)
  {
    this.handler = handler;
  }

  public void notifyRefresh(Object obj)
  {
    if (log.isDebugEnabled())
      log.debug("< notifyRefresh");
    // handler is set only by init, so getInstance must run before this.
    handler.notifyRefresh(obj);
    if (log.isDebugEnabled())
      log.debug("> notifyRefresh");
  }
}
