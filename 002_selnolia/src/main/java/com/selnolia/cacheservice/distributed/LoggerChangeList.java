/*
 * Collects logger level changes to send through the cache. Entries with a null name or level are
 * dropped, and getEntryList returns the live Vector.
 */
package com.selnolia.cacheservice.distributed;

import java.util.Vector;

public class LoggerChangeList
  implements RefreshCacheElement
{
  private Vector logEntryList;

  public LoggerChangeList()
  {
    logEntryList = new Vector();
  }

  public synchronized void insertEntry(String name, String level)
  {
    if (name == null || level == null)
      return;
    logEntryList.addElement(new LogDetailEntry(name, level));
  }

  public synchronized Vector getEntryList()
  {
    return logEntryList;
  }
}
