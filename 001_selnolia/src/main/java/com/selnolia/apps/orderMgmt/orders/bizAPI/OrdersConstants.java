package com.selnolia.apps.orderMgmt.orders.bizAPI;

/**
 * Values of the order services: the marker of an order create request sent to the ERP, and the
 * serial numbers and carriers the simulated (dummy) shipment uses.
 */
public class OrdersConstants {

  /** Tells the ERP that the create request comes from this system. */
  public static final String ORDER_CREATE_REQUEST_FROM_DEBS_TO_ERP = "DEBS_TO_ERP";

  /** Serial numbers of dummy-shipped items are this prefix followed by a count. */
  public static final String SERIAL_NUMBER_PREFIX = "SN";

  /** Carriers a dummy shipment picks from. */
  public static final String[] carrier_list = {"UPS", "FedEx", "DHL", "USPS"};
}
