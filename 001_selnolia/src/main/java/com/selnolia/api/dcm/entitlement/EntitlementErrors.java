package com.selnolia.api.dcm.entitlement;

/**
 * Marks the classes that report entitlement errors. Their messages come from the resource bundle
 * named here, keyed by the error code (ICC_E_UNAUTHORIZED_GRANT ...).
 */
public interface EntitlementErrors {

  public static final String ENTITLEMENT_BUNDLE = "com.selnolia.api.dcm.entitlement.EntitlementBundle";
}
