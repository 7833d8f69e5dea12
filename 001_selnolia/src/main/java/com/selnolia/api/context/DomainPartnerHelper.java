package com.selnolia.api.context;

import com.selnolia.dcm.hosting.StorefrontContext;

/**
 * Gives the domain partner manager of the program: the storefront context.
 */
public class DomainPartnerHelper {

  private DomainPartnerHelper() {
  }

  public static IDomainPartnerManager getDomainPartnerManager() {
    return StorefrontContext.getStorefrontContext();
  }
}
