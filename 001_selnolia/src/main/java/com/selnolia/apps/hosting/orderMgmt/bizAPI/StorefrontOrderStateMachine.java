package com.selnolia.apps.hosting.orderMgmt.bizAPI;

import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderStateMachine;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderStateMachineConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The storefront order state machine. A customer places an order (Open to Submitted), may change
 * it (Change Requested) or cancel it; the storefront administrator takes it in process, accepts
 * change requests, puts it on hold and releases it, ships, cancels or rejects it, as a whole or
 * line by line. After a line action the order's state is rolled up from its lines.
 */
public class StorefrontOrderStateMachine
    implements IStorefrontOrderStateMachine, IStorefrontOrderStateMachineConstants {

  /** An order action: the order states it is valid in, the order's result, the lines it moves. */
  private static class Transition {
    Set fromStates;
    Long orderResult;
    Set lineFromStates;
    Long lineResult;

    Transition(Long[] from, Long orderResult, Long[] lineFrom, Long lineResult) {
      this.fromStates = new HashSet(Arrays.asList(from));
      this.orderResult = orderResult;
      this.lineFromStates = new HashSet(Arrays.asList(lineFrom));
      this.lineResult = lineResult;
    }
  }

  /** Line states that no further action changes but ADMIN_IN_PROCESS_LINE_ACTION. */
  private static final Long[] LINE_DONE = {SHIPPED, CANCELLED, REJECTED};
  private static final Long[] LINE_ACTIVE =
      {OPEN, SUBMITTED, IN_PROCESS, CHANGE_REQUESTED, ADDED, PARTIALLY_SHIPPED};
  /** Order states in which the administrator works on lines. */
  private static final Long[] ORDER_WORKED =
      {SUBMITTED, IN_PROCESS, CHANGE_REQUESTED, PARTIALLY_SHIPPED};
  private static final Long[] NONE = {};

  private final Map transitions = new HashMap();

  public StorefrontOrderStateMachine() {
    Long[] unshipped = {SUBMITTED, IN_PROCESS, CHANGE_REQUESTED, ADDED};
    add(CUSTOMER_PLACE_ORDER_ACTION, new Long[] {OPEN}, SUBMITTED, new Long[] {OPEN, ADDED}, SUBMITTED);
    add(CUSTOMER_CHANGE_ORDER_ACTION, new Long[] {SUBMITTED, IN_PROCESS, CHANGE_REQUESTED},
        CHANGE_REQUESTED, NONE, null);
    add(CUSTOMER_CHANGE_LINE_ACTION, new Long[] {OPEN, SUBMITTED, IN_PROCESS, CHANGE_REQUESTED},
        null, new Long[] {OPEN, SUBMITTED, IN_PROCESS, CHANGE_REQUESTED, ADDED}, CHANGE_REQUESTED);
    add(CUSTOMER_CANCEL_ORDER_ACTION, new Long[] {SUBMITTED, CHANGE_REQUESTED}, CANCELLED,
        LINE_ACTIVE, CANCELLED);
    add(ADMIN_IN_PROCESS_ORDER_ACTION, new Long[] {SUBMITTED, CHANGE_REQUESTED, IN_PROCESS},
        IN_PROCESS, unshipped, IN_PROCESS);
    add(ADMIN_ACCEPT_CHANGE_REQUEST_ORDER_ACTION, new Long[] {CHANGE_REQUESTED}, IN_PROCESS,
        new Long[] {CHANGE_REQUESTED, ADDED}, IN_PROCESS);
    add(ADMIN_PUT_ON_HOLD_ORDER_ACTION,
        new Long[] {SUBMITTED, IN_PROCESS, CHANGE_REQUESTED, PARTIALLY_SHIPPED}, ON_HOLD, NONE, null);
    add(ADMIN_REMOVE_HOLD_ORDER_ACTION, new Long[] {ON_HOLD}, ROLLUP_PLACE_HOLDER_ORDER_STATE,
        NONE, null);
    add(ADMIN_SHIP_ORDER_ACTION, ORDER_WORKED, SHIPPED, LINE_ACTIVE, SHIPPED);
    add(ADMIN_CANCEL_ORDER_ACTION, new Long[] {SUBMITTED, IN_PROCESS, ON_HOLD, CHANGE_REQUESTED},
        CANCELLED, LINE_ACTIVE, CANCELLED);
    add(ADMIN_REJECT_ORDER_ACTION, new Long[] {SUBMITTED, IN_PROCESS, ON_HOLD, CHANGE_REQUESTED},
        REJECTED, LINE_ACTIVE, REJECTED);

    Long[] anyPlaced = {SUBMITTED, IN_PROCESS, CHANGE_REQUESTED, ADDED, PARTIALLY_SHIPPED, SHIPPED,
        CANCELLED, REJECTED};
    add(ADMIN_IN_PROCESS_LINE_ACTION, ORDER_WORKED, ROLLUP_PLACE_HOLDER_ORDER_STATE, anyPlaced,
        IN_PROCESS);
    add(ADMIN_SHIP_LINE_ACTION, ORDER_WORKED, ROLLUP_PLACE_HOLDER_ORDER_STATE,
        new Long[] {SUBMITTED, IN_PROCESS, CHANGE_REQUESTED, ADDED, PARTIALLY_SHIPPED}, SHIPPED);
    add(ADMIN_PARTIALLY_SHIP_LINE_ACTION, ORDER_WORKED, ROLLUP_PLACE_HOLDER_ORDER_STATE,
        new Long[] {SUBMITTED, IN_PROCESS, CHANGE_REQUESTED, ADDED, PARTIALLY_SHIPPED},
        PARTIALLY_SHIPPED);
    add(ADMIN_CANCEL_LINE_ACTION, ORDER_WORKED, ROLLUP_PLACE_HOLDER_ORDER_STATE,
        new Long[] {SUBMITTED, IN_PROCESS, CHANGE_REQUESTED, ADDED}, CANCELLED);
    add(ADMIN_REJECT_LINE_ACTION, ORDER_WORKED, ROLLUP_PLACE_HOLDER_ORDER_STATE,
        new Long[] {SUBMITTED, IN_PROCESS, CHANGE_REQUESTED, ADDED}, REJECTED);
  }

  private void add(Long action, Long[] from, Long orderResult, Long[] lineFrom, Long lineResult) {
    transitions.put(action, new Transition(from, orderResult, lineFrom, lineResult));
  }

  public Long getStartStateForOrder() {
    return OPEN;
  }

  /**
   * Lines of an order not yet placed are Open; a line added to a placed order is Added.
   */
  public Long getStartStateForLine(Long orderStatus) {
    if (orderStatus == null || OPEN.equals(orderStatus)) {
      return OPEN;
    }
    return ADDED;
  }

  public boolean isValidAction(Long orderStatus, Long action) {
    Transition t = (Transition) transitions.get(action);
    return (t != null) && t.fromStates.contains(orderStatus);
  }

  public boolean isValidActionOnLine(Long orderStatus, Long lineStatus, Long action) {
    Transition t = (Transition) transitions.get(action);
    return (t != null) && t.fromStates.contains(orderStatus) && t.lineFromStates.contains(lineStatus);
  }

  public Long getResultStateForOrder(Long orderStatus, Long action) {
    if (!isValidAction(orderStatus, action)) {
      return null;
    }
    return ((Transition) transitions.get(action)).orderResult;
  }

  public Long getResultStateForLine(Long orderStatus, Long lineStatus, Long action) {
    if (!isValidActionOnLine(orderStatus, lineStatus, action)) {
      return null;
    }
    Long result = ((Transition) transitions.get(action)).lineResult;
    // A line added after placement stays Added until the administrator takes it in process.
    if (ADDED.equals(lineStatus) && CHANGE_REQUESTED.equals(result)) {
      return ADDED;
    }
    return result;
  }

  /**
   * Lines that all share a state give that state (lines all Added give Change Requested).
   * Otherwise cancelled and rejected lines are set aside: if nothing else is left the order is
   * Rejected (or Cancelled when no line was rejected); if the rest is all shipped it is Shipped;
   * any shipped or partially shipped line makes it Partially Shipped; then any changed or added line
   * makes it Change Requested, any line in process In Process, and else it is Submitted.
   */
  public Long getRolledUpResultStateForOrder(Long[] lineStates) {
    if (lineStates == null || lineStates.length == 0) {
      return null;
    }
    Set states = new HashSet(Arrays.asList(lineStates));
    states.remove(null);
    if (states.isEmpty()) {
      return null;
    }
    if (states.size() == 1) {
      Long only = (Long) states.iterator().next();
      return ADDED.equals(only) ? CHANGE_REQUESTED : only;
    }
    Set open = new HashSet(states);
    open.remove(CANCELLED);
    open.remove(REJECTED);
    if (open.isEmpty()) {
      return states.contains(REJECTED) ? REJECTED : CANCELLED;
    }
    if (open.size() == 1 && open.contains(SHIPPED)) {
      return SHIPPED;
    }
    if (open.contains(SHIPPED) || open.contains(PARTIALLY_SHIPPED)) {
      return PARTIALLY_SHIPPED;
    }
    if (open.contains(CHANGE_REQUESTED) || open.contains(ADDED)) {
      return CHANGE_REQUESTED;
    }
    if (open.contains(IN_PROCESS)) {
      return IN_PROCESS;
    }
    return SUBMITTED;
  }

  public Long getOrderChangeProcessAction() {
    return CUSTOMER_CHANGE_ORDER_ACTION;
  }

  public Long getOrderChangeLineAction() {
    return CUSTOMER_CHANGE_LINE_ACTION;
  }

  public Long getOrderCancelAction() {
    return CUSTOMER_CANCEL_ORDER_ACTION;
  }
}
