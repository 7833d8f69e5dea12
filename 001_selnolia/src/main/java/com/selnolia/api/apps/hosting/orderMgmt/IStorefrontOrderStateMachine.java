package com.selnolia.api.apps.hosting.orderMgmt;

/**
 * Which actions a storefront order and its lines accept in each state, and the states they lead
 * to. Order and line states are codes of IStorefrontOrderStateMachineConstants.
 */
public interface IStorefrontOrderStateMachine {

  /** The state a new order starts in. */
  Long getStartStateForOrder();

  /** The state a line added to an order in this state starts in. */
  Long getStartStateForLine(Long orderStatus);

  boolean isValidAction(Long orderStatus, Long action);

  boolean isValidActionOnLine(Long orderStatus, Long lineStatus, Long action);

  /**
   * The order's state after the action: null when the action does not change it,
   * ROLLUP_PLACE_HOLDER_ORDER_STATE when it follows from the line states.
   */
  Long getResultStateForOrder(Long orderStatus, Long action);

  /** The line's state after the action, or null when the action leaves the line as it is. */
  Long getResultStateForLine(Long orderStatus, Long lineStatus, Long action);

  /** The order state that the states of its (major) lines add up to; null for no lines. */
  Long getRolledUpResultStateForOrder(Long[] lineStates);

  /** The action a customer's change of an order performs on the order. */
  Long getOrderChangeProcessAction();

  /** The action a customer's change of a line performs on the line. */
  Long getOrderChangeLineAction();

  /** The action a customer's cancellation performs. */
  Long getOrderCancelAction();
}
