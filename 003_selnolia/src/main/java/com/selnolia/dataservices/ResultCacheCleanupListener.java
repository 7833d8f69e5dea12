package com.selnolia.dataservices;

import com.selnolia.api.dataservices.ISessionExpiryListener;

/*
Not a dataService but simple place to put this listener.
*/
public class ResultCacheCleanupListener implements ISessionExpiryListener {
  /**
   * The expired session's name is used as the cache name.
   */
  @Override
  public void sessionDestroyed(String sessionName) {
    DataManager dm = DataManager.getDM();
    dm.destroyCache(sessionName);
  }
}
