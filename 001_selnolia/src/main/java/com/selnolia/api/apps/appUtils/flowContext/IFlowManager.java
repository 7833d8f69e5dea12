package com.selnolia.api.apps.appUtils.flowContext;

/**
 * Keeps the current flow of the session (of the thread when there is no session).
 */
public interface IFlowManager {

  /**
   * The current flow; a new default flow when none was set.
   */
  public IFlowContext getCurrentFlow();

  public void setCurrentFlow(IFlowContext flow);
}
