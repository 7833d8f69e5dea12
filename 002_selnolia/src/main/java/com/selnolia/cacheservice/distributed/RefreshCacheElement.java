/*
 * Marker for refresh payloads; extending Serializable lets them travel inside cache elements.
 */
package com.selnolia.cacheservice.distributed;

import java.io.Serializable;

public interface RefreshCacheElement
  extends Serializable
{

}
