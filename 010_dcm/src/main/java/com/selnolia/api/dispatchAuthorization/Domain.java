package com.selnolia.api.dispatchAuthorization;

/**
 * An entitlement domain. Session data is kept per domain, so implementations define equals and
 * hashCode on the domain's identity.
 */
public interface Domain {

  public String getName();

  public DomainDefinition getDomainDefinition();
}
