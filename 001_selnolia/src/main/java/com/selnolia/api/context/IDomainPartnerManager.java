package com.selnolia.api.context;

/**
 * Knows the domain partner of the current request.
 */
public interface IDomainPartnerManager {

  public IDomainPartner getCurrentPartner();
}
