package com.selnolia.apps.orderMgmt.orders.bizAPI;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The order services' log (logger "ORDERS") and the rules of simulated (dummy) shipments.
 */
public class OrdersUtils {

  private static final Logger log = LogManager.getLogger("ORDERS");

  /** The most items one simulated shipment of a line ships. */
  public static final int NUM_MAX_ITEMS_DUMMY_SHIPPED = 5;

  /**
   * True: a simulated shipment always ships NUM_MAX_ITEMS_DUMMY_SHIPPED items (or what is left);
   * false: a random number of items from 1 to that.
   */
  public static final boolean DUMMY_SHIP_FIXED_RULE = false;

  public static void logInfo(String message) {
    log.info(message);
  }

  /** Detail that is logged only at debug level. */
  public static void logVerbose(String message) {
    log.debug(message);
  }

  /** The level the order log is enabled at. */
  public static Level logLevel() {
    return log.getLevel();
  }
}
