/*
 * A Serializable pair of a logger name and a level string, queued in LoggerChangeList and applied
 * by LoggingRefreshHandler.
 */
package com.selnolia.cacheservice.distributed;

import java.io.Serializable;

public class LogDetailEntry
  implements Serializable
{

  String loggerName;
  String logLevel;

  public LogDetailEntry(String name, String level)
  {
    loggerName = name;
    logLevel = level;
  }

  public String getName()
  {
    return loggerName;
  }

  public String getLevel()
  {
    return logLevel;
  }

}
