package com.selnolia.dcm.util;

/**
 * Values of the DataContext property "StorefrontFilter": which storefront's data a restore sees
 * (SFPersistenceCalloutImpl). The values are compared by identity, so always pass these objects.
 */
public interface StorefrontConstants {

  /** No storefront restriction. */
  public static final Long STOREFRONT_FILTER_NONE = Long.valueOf(0);

  /** The data of the current storefront (the default when the property is not set). */
  public static final Long STOREFRONT_FILTER_SF = Long.valueOf(1);

  /** The data of the parent storefront of the current one. */
  public static final Long STOREFRONT_FILTER_PARENT = Long.valueOf(2);

  /** The data of the current storefront and of its parent. */
  public static final Long STOREFRONT_FILTER_SF_AND_PARENT = Long.valueOf(3);
}
