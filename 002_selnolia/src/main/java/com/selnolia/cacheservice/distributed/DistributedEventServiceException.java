/*
 * A checked exception that carries only a message string.
 */
package com.selnolia.cacheservice.distributed;

public class DistributedEventServiceException extends Exception
{

  public DistributedEventServiceException(String string)
  {
    super(string);
  }
}
