package com.selnolia.api.appservices.customerSegmentation.registry;

/**
 * A behaviour criterion; its children are its inputs.
 */
public interface IBHC extends IRegistryEntry {

  /**
   * The stored procedure the segmentation engine calls to find the users of a segment line of
   * this criterion.
   */
  public String getBackendProcess();
}
