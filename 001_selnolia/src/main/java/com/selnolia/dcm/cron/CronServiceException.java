package com.selnolia.dcm.cron;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown when a cron configuration cannot be read or stored, or a cron cannot do its work.
 */
public class CronServiceException extends ICCException {

  public CronServiceException() {
    super();
  }

  public CronServiceException(String message) {
    super(message);
  }

  public CronServiceException(Exception e) {
    super(e);
  }

  public CronServiceException(String message, Exception e) {
    super(message, e);
  }
}
