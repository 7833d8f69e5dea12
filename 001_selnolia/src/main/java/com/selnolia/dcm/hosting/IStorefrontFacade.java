package com.selnolia.dcm.hosting;

/**
 * One facade of a storefront: the name the storefront is reached by in URLs (the last path
 * segment, "/enterpriseMgr/dispatch").
 */
public interface IStorefrontFacade {

  /**
   * The facade's URL name.
   */
  public String getId();

  public String getLogoURL();
}
