package com.selnolia.api.context;

/**
 * The partner whose domain (storefront) a request runs in.
 */
public interface IDomainPartner {

  /**
   * The key of the storefront; the data of the domain carries it.
   */
  public Long getStorefrontKey();
}
