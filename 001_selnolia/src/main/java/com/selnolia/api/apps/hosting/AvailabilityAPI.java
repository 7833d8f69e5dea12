package com.selnolia.api.apps.hosting;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.HashMap;

/**
 * Entry point of the storefront availability service.
 */
public class AvailabilityAPI {

  /**
   * The availability of the SKUs, keyed by supplier (storefront) key and then by SKU; null for no
   * SKUs.
   *
   * @param realTime true to ask the fulfilment system, false to read the stored availability
   */
  public static HashMap find(AvailabilityParam[] availabilityParams, boolean realTime)
      throws ICCException {
    IAvailabilityManager manager = (IAvailabilityManager) OMWrapper.getObject(IAvailabilityManager.class);
    return manager.find(availabilityParams, realTime);
  }
}
