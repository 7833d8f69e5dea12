package com.selnolia.api.apps.commerce;

/**
 * Route status codes of a list (ShoppingCart RouteStatusCode, lookup type RouteStatus).
 */
public interface IRouteStatusConstants {

  Long UNROUTED = new Long(10L);
  Long ROUTED = new Long(20L);

  /** Routed and not yet opened by the user it was routed to. */
  Long ROUTED_NEW = new Long(30L);
}
