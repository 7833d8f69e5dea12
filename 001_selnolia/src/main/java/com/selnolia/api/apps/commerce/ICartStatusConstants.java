package com.selnolia.api.apps.commerce;

/**
 * Status codes of a list (ShoppingCart CartStatusCode, lookup type CartStatus).
 */
public interface ICartStatusConstants {

  Long OPEN = new Long(10L);
  Long ORDERED = new Long(20L);

  /** Never stored: a workspace search for this status asks for the lists routed to the user. */
  Long DUMMY_ROUTED = new Long(30L);

  /** Answer of nextState for a command the list's status does not allow. */
  Long INVALID_STATUS = new Long(-1L);
}
