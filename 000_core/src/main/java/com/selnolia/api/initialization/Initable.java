package com.selnolia.api.initialization;

import java.util.List;

import com.selnolia.api.resourceLocator.ResourceLocator;

/**
 * A part of the program that InitManager starts, in the order of the init file.
 */
public interface Initable {

  /**
   * @param initParams      KeyValuePair parameters of this Initable from the init file.
   * @param configFragments Names of the resources this Initable reads (String).
   * @param resourceLocator The locator that resolves those names.
   */
  public void init(List initParams, List configFragments, ResourceLocator resourceLocator)
      throws InitManagerException;
}
