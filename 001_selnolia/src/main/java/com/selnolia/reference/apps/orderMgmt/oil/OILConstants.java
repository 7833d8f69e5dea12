package com.selnolia.reference.apps.orderMgmt.oil;

/**
 * Codes of the order inquiry list.
 */
public class OILConstants {

  /** Order type of a header created for a supplier (OILHeader OILOrderType). */
  public static final long OIL_ORDER_TYPE_STANDARD = 10L;
}
