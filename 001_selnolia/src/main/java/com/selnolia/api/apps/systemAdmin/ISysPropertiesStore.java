package com.selnolia.api.apps.systemAdmin;

/**
 * The store of system properties and business rules of the storefronts (implemented by
 * com.selnolia.apps.systemAdmin.bizAPI.SysPropertiesStore). Properties form a tree: the top-level
 * system properties hang below SELNOLIA_NODE, the business rules below BUSINESS_RULE_NODE, and a
 * property's key is the dotted path of names ("BusinessRule." in front for business rules).
 */
public interface ISysPropertiesStore {

  /** The parent key of the top-level system properties (StorefrontSysProperties.xml). */
  public static final Long SELNOLIA_NODE = new Long(-1);

  /** The parent key of the top-level business rules (StorefrontBusinessRule.xml). */
  public static final Long BUSINESS_RULE_NODE = new Long(-2);

  public void setString(String key, String value);
}
