/*
 * Lazily obtains the tracking service from the object manager and caches it in a static field for
 * later calls.
 */
package com.selnolia.api.appservices.trackingService;

import com.selnolia.api.objmgr.OMWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory Helper for accessing the tracking service.
 */

public final class TrackingServiceFactory {
  private static ITrackingService service = null;
  private static Logger log = LogManager.getLogger(TrackingServiceFactory.class);

  /**
   * If the lookup fails, the error is logged and null is returned; the next call tries again
   * because the field stays null.
   */
  public static ITrackingService getService() {
    if (service == null) {
      try {
        service = (ITrackingService) OMWrapper
            .getObject(ITrackingService.class);
      } catch (Exception e) {
         e.printStackTrace();
	 log.error(e);
      }
    }
    return service;
  }
}
