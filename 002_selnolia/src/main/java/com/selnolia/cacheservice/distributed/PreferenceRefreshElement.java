package com.selnolia.cacheservice.distributed;

// This class doesn't do anything other than to indicate something regarding
// Preferences changes at a central place and all listeners should reset their
// preferences
public class PreferenceRefreshElement
  implements RefreshCacheElement
{

  /**
   * Has no fields, so every instance carries the same message.
   */
  public PreferenceRefreshElement()
  {
  }
}
