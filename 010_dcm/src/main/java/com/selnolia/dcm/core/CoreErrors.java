package com.selnolia.dcm.core;

/**
 * Keys of the core error messages in com.selnolia.dcm.core.CoreResourceBundle.
 */
public interface CoreErrors {

  public static final String CORE_RESOURCE_BUNDLE = "com.selnolia.dcm.core.CoreResourceBundle";

  public static final String CMGT_E_NO_PARTNER = "CMGT_E_NO_PARTNER";

  public static final String CMGT_E_INVALID_PARTNER = "CMGT_E_INVALID_PARTNER";
}
