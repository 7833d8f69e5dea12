package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItem;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineStateMachine;
import com.selnolia.api.apps.orderMgmt.orders.IOrderStateMachine;
import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.IStateMachineFactory;
import com.selnolia.api.appservices.stateMachine.StateMachineLoadException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.appservices.stateMachine.StateMachine;
import com.selnolia.bean.simple.IAccOrder;
import com.selnolia.bean.simple.IAccOrderLineItem;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.bean.simple.IRdOrderLineItem;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * The order state machine (EnterpriseOrderStateMachine). The object it works on is an order
 * (IOrder); its state is the order's status. Order and line statuses are codes of one lookup type,
 * numbered along the order's life, so an order whose lines differ is as far as its least advanced
 * line.
 */
public class OrderStateMachine extends StateMachine implements IOrderStateMachine {

  private static final Logger log = LogManager.getLogger(OrderStateMachine.class);

  /** Name of the order line state machine. */
  public static final String ORDER_LINE_STATE_MACHINE = "OrderLineStateMachine";

  protected IState startState = null;
  protected Long startStateId = new Long(-1);
  protected IOrderLineStateMachine lineStateMachine = null;
  private Long lineStateMachinePartnerKey = null;

  /**
   * Uses the first start state of the definition; a definition without one cannot be loaded.
   */
  public OrderStateMachine(Document doc) throws StateMachineLoadException {
    super(doc);
    ArrayList startStates = getStartStates();
    if (startStates.isEmpty()) {
      throw new StateMachineLoadException(new ICCException("No start state in " + getName()));
    }
    startState = (IState) startStates.get(0);
    startStateId = startState.getStateId();
  }

  public Long getObjectState(Object obj) {
    IRdOrder oBean = (obj instanceof IOrder) ? (IRdOrder) ((IOrder) obj).getDataBean() : (IRdOrder) obj;
    return oBean.getOrderStatus();
  }

  public String getObjectStateName(Object obj) {
    try {
      return AppsLookupHelper.getOrderStatusForCode(getObjectState(obj).intValue());
    } catch (ICCException e) {
      log.debug(e.getMessage());
      return null;
    }
  }

  /**
   * The order line state machine of the current storefront; null when it cannot be loaded.
   */
  public synchronized IOrderLineStateMachine getOrderLineStateMachine() {
    Long partnerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
    if (lineStateMachine == null || !Objects.equals(partnerKey, lineStateMachinePartnerKey)) {
      lineStateMachine = null;
      try {
        IStateMachineFactory smf = (IStateMachineFactory) OMWrapper.getObject(IStateMachineFactory.class);
        lineStateMachine = (IOrderLineStateMachine) smf.getStateMachine(ORDER_LINE_STATE_MACHINE, partnerKey);
        lineStateMachinePartnerKey = partnerKey;
      } catch (ICCException e) {
        log.error(e.getMessage(), e);
      }
    }
    return lineStateMachine;
  }

  /**
   * An order without major lines keeps its status.
   */
  public void aggregateLineStates(IAccOrder order) throws ICCException {
    List statuses = new ArrayList();
    for (Iterator iter = order.getOrderLineItemIterator(); iter.hasNext();) {
      IRdOrderLineItem line = (IRdOrderLineItem) iter.next();
      if (line.getParentLineKey() == null) {
        statuses.add(line.getOrderLineStatus());
      }
    }
    Long status = aggregate(statuses);
    if (status != null) {
      order.setOrderStatus(status);
    }
  }

  /**
   * A major line without minor lines keeps its status.
   */
  public void aggregateMinorLineStates(IOrderLineItem majorLine) throws ICCException {
    List statuses = new ArrayList();
    Vector minorLines = majorLine.getMinorLines();
    for (int i = 0; minorLines != null && i < minorLines.size(); i++) {
      IOrderLineItem minor = (IOrderLineItem) minorLines.get(i);
      statuses.add(((IRdOrderLineItem) minor.getDataBean()).getOrderLineStatus());
    }
    Long status = aggregate(statuses);
    if (status != null) {
      ((IAccOrderLineItem) majorLine.getDataBean()).setOrderLineStatus(status);
    }
  }

  /**
   * The shared status, or the smallest (least advanced) one; null for no statuses.
   */
  protected Long aggregate(List statuses) {
    Long result = null;
    for (int i = 0; i < statuses.size(); i++) {
      Long status = (Long) statuses.get(i);
      if (status != null && (result == null || status.longValue() < result.longValue())) {
        result = status;
      }
    }
    return result;
  }
}
