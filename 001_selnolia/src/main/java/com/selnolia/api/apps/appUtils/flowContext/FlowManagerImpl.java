package com.selnolia.api.apps.appUtils.flowContext;

import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;

/**
 * The flow manager of the object map (IFlowManager): the flow is kept in the session attribute
 * "FlowContext", or for the thread when there is no session (bizlets, crons).
 */
public class FlowManagerImpl implements IFlowManager {

  public static final String FLOW_ATTRIBUTE = "FlowContext";

  private static final ThreadLocal s_threadFlow = new ThreadLocal();

  public FlowManagerImpl() {
  }

  public IFlowContext getCurrentFlow() {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    IFlowContext flow = (session != null) ? (IFlowContext) session.getAttribute(FLOW_ATTRIBUTE)
        : (IFlowContext) s_threadFlow.get();
    if (flow == null) {
      flow = new FlowContextImpl();
      setCurrentFlow(flow);
    }
    return flow;
  }

  public void setCurrentFlow(IFlowContext flow) {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    if (session != null) {
      session.setAttribute(FLOW_ATTRIBUTE, flow);
    } else {
      s_threadFlow.set(flow);
    }
  }
}
