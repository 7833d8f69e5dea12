package com.selnolia.api.apps.hosting.orderMgmt;

/**
 * States and actions of storefront orders and their lines (lookup types StorefrontOrderStatus and
 * StorefrontOrderAction).
 */
public interface IStorefrontOrderStateMachineConstants {

  // States of an order and of its lines.
  Long OPEN = new Long(10L);
  Long SUBMITTED = new Long(20L);
  Long IN_PROCESS = new Long(30L);
  Long ON_HOLD = new Long(40L);
  Long CHANGE_REQUESTED = new Long(50L);
  /** A line added to an order after it was placed. */
  Long ADDED = new Long(55L);
  Long PARTIALLY_SHIPPED = new Long(60L);
  Long SHIPPED = new Long(70L);
  Long CANCELLED = new Long(80L);
  Long REJECTED = new Long(90L);

  /** Result of an action whose order state is rolled up from the states of the lines. */
  Long ROLLUP_PLACE_HOLDER_ORDER_STATE = new Long(-100L);

  // Order actions.
  Long CUSTOMER_PLACE_ORDER_ACTION = new Long(100L);
  Long CUSTOMER_CHANGE_ORDER_ACTION = new Long(110L);
  Long CUSTOMER_CHANGE_LINE_ACTION = new Long(120L);
  Long CUSTOMER_CANCEL_ORDER_ACTION = new Long(130L);
  Long ADMIN_IN_PROCESS_ORDER_ACTION = new Long(200L);
  Long ADMIN_ACCEPT_CHANGE_REQUEST_ORDER_ACTION = new Long(210L);
  Long ADMIN_PUT_ON_HOLD_ORDER_ACTION = new Long(220L);
  Long ADMIN_REMOVE_HOLD_ORDER_ACTION = new Long(230L);
  Long ADMIN_SHIP_ORDER_ACTION = new Long(240L);
  Long ADMIN_CANCEL_ORDER_ACTION = new Long(250L);
  Long ADMIN_REJECT_ORDER_ACTION = new Long(260L);

  // Line actions.
  Long ADMIN_IN_PROCESS_LINE_ACTION = new Long(300L);
  Long ADMIN_SHIP_LINE_ACTION = new Long(310L);
  Long ADMIN_PARTIALLY_SHIP_LINE_ACTION = new Long(320L);
  Long ADMIN_CANCEL_LINE_ACTION = new Long(330L);
  Long ADMIN_REJECT_LINE_ACTION = new Long(340L);
}
