/*
 * Holds one PreferencesRefreshHandler for the key com.selnolia.preferences, created and registered
 * with DistributedEventService the first time getInstance runs. notifyRefresh sends a new
 * PreferenceRefreshElement through it.
 */
package com.selnolia.cacheservice.distributed;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PreferencesRefreshService
{
  private static final Logger log =
    LogManager.getLogger(PreferencesRefreshService.class);

  private static final PreferencesRefreshService singleton =
    new PreferencesRefreshService();

  private RefreshHandler handler;

  public PreferencesRefreshService()
  {
  }

  public final synchronized static PreferencesRefreshService getInstance()
  {
    RefreshHandler handler = singleton.getHandler();
    if (handler == null) {
      init();
    }
    return singleton;
  }

  private static void init()
  {
    log.info("< PreferencesRefreshService init()");
    RefreshHandler handler =
      new PreferencesRefreshHandler("com.selnolia.preferences");
    // Once stored, the handler stops getInstance from running init again, even when registration
    // found no cache.
    singleton.setHandler(handler);
    DistributedEventService.registerListener(handler);
    log.info("> PreferencesRefreshService init()");
  }

  public RefreshHandler getHandler()
  {
    return handler;
  }

  private void setHandler(RefreshHandler handler)
  {
    this.handler = handler;
  }

  public void notifyRefresh()
  {
      // Needs getInstance first, since handler stays null until init runs.
      handler.notifyRefresh(new PreferenceRefreshElement());
  }

}
