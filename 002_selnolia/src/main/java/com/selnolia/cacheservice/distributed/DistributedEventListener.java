package com.selnolia.cacheservice.distributed;

import net.sf.ehcache.Cache;

/**
 * A cache event listener for one key of the distributed event cache. DistributedEventService
 * gives it the cache and the local service id when it registers it.
 */
public abstract class DistributedEventListener extends DefaultCacheEventListener
{
  private String key;
  private Cache cache;
  private String serviceId;

  public DistributedEventListener(String key)
  {
    this.key = key;
  }

  public String getKey()
  {
    return key;
  }

  public Cache getCache()
  {
    return cache;
  }

  public void setCache(Cache cache)
  {
    this.cache = cache;
  }

  public String getServiceId()
  {
    return serviceId;
  }

  public void setServiceId(String serviceId)
  {
    this.serviceId = serviceId;
  }
}
