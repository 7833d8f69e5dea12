/*
 * A Serializable envelope, set once in the constructor, holding a refresh payload and the
 * publishing service's id, which RefreshHandler compares to skip its own events.
 */
package com.selnolia.cacheservice.distributed;

import java.io.Serializable;

public class RefreshValue
  implements Serializable
{

  private RefreshCacheElement refreshElement;
  private String serviceId;

  public RefreshValue(RefreshCacheElement element, String serviceId)
  {
    refreshElement = element;
    this.serviceId = serviceId;
  }

  public RefreshCacheElement getRefreshCacheElement()
  {
    return refreshElement;
  }

  public String getServiceId()
  {
    return serviceId;
  }


}
