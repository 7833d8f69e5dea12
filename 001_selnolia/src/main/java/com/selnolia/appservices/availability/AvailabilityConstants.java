package com.selnolia.appservices.availability;

/**
 * Component types of an availability request line: how the line's product is built.
 */
public class AvailabilityConstants {

  public static final Long PRODUCT_TYPE_NORMAL = new Long(10L);
  public static final Long PRODUCT_TYPE_AGGREGATED = new Long(20L);
  public static final Long PRODUCT_TYPE_ASSEMBLY = new Long(30L);
  public static final Long PRODUCT_TYPE_PCP_CONFIGURATION = new Long(40L);
  public static final Long PRODUCT_TYPE_NON_PCP_CONFIGURATION = new Long(50L);
}
