package com.selnolia.dcm.hosting;

import com.selnolia.api.context.IDomainPartner;

/**
 * A hosted storefront: a partner with the facades it is reached by. Data of a storefront carries
 * its storefront key; the default storefront (from the preferences Hosting.DefaultHostedPartner
 * and Hosting.ManufacturerName) has the key -1.
 */
public interface IStorefront extends IDomainPartner {

  public Long getStorefrontKey();

  /**
   * The key of the storefront that hosts this one; -1 (the default storefront) for a top-level
   * storefront.
   */
  public Long getParentStorefrontKey();

  public IStorefrontPartner getPartner();

  public IStorefrontFacade[] getFacades();

  /**
   * The facade with the id (case is ignored), null if the storefront has none.
   */
  public IStorefrontFacade getFacadeById(String facadeId);

  /**
   * Whether this is the default storefront.
   */
  public boolean getIsDefault();
}
