/*
 * Creates a storefront's default properties and reads one property by key for a given storefront.
 */
package com.selnolia.api.apps.systemAdmin;

import com.selnolia.api.exception.ICCException;

/**
 * Per-storefront system properties (implemented by
 * com.selnolia.apps.systemAdmin.bizAPI.SysPropertyMgr).
 */
public interface ISysPropertyMgr {

  public void createDefaultProperties(Long sfKey) throws ICCException;

  /**
   * The value depends on both the property key and the storefront key.
   */
  public String getProperty(String key, Long sfKey) throws ICCException;
}

