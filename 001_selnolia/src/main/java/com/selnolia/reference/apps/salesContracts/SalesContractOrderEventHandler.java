package com.selnolia.reference.apps.salesContracts;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.OrderCancelEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrderCancelRejectedByERPEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrderChangeEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrderPlaceEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrderPlaceRejectedByERPEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrderRejectedByApproverEvent;
import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.apps.salesContracts.ISalesContractFactory;
import com.selnolia.api.apps.salesContracts.ISalesContractStateMachine;
import com.selnolia.api.apps.salesContracts.SalesContractAPI;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.IInputPerformedEvent;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.appservices.stateMachine.StateMachineException;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.SalesContractBean;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the EventConsumer interface, handling OrderPlace, OrderChange,
 * OrderCancel, OrderPlaceRejectedByERP, OrderCancelRejectedByERP and
 * OrderRejectedByApprover events.
 */
public class SalesContractOrderEventHandler
   implements EventConsumer
{
  /**
   * Implementation of the EventConsumer interface, which handles OrderPlace,
   * OrderChange, OrderCancel, OrderPlaceRejectedByERP,
   * OrderCancelRejectedByERP and OrderRejectedByApprover events.
   *
   * @param event The event to handle. Must be an IInputPerformedEvent for the
   *              order factory.
   * @return False when the state machine fails; the error is logged.
   */
  public boolean handleEvent(SelnoliaEvent event)
  {
    // The cast runs before the type filter, so any event passed in must be an IInputPerformedEvent
    // or a ClassCastException escapes.
    m_event = (IInputPerformedEvent)event;
    // Only process Order Events.
    if ((m_event instanceof OrderPlaceEvent) ||
        (m_event instanceof OrderChangeEvent) ||
        (m_event instanceof OrderCancelEvent) ||
        (m_event instanceof OrderPlaceRejectedByERPEvent) ||
        (m_event instanceof OrderCancelRejectedByERPEvent) ||
        (m_event instanceof OrderRejectedByApproverEvent))
    {
      // Every listed order event type drives the same input id 110 on the sales contract state
      // machine.
      m_inputId = new Long(110L);
      try
      {
        doHandleEvent(m_event.getInput(),m_event.getObject(),
                      m_event.getUser(),m_event.getHT());
      }
      catch (StateMachineException e)
      {
        // State-machine failures are logged with their cause and stack trace, and the event
        // counts as not handled. Unchecked exceptions propagate.
        m_log.error(e.getMessage(), e);
        return false;
      }
    }
    return true;
  }

  /**
   * Performs the sales contract input for an order that references a sales
   * contract.
   *
   * @param input The input that generated the event.
   * @param obj   The order the event refers to.
   * @param user  This user.
   * @param hash  The hashtable passed from the event.
   */
  public void doHandleEvent(IInput input, Object obj, IRdUser user,
                            Hashtable hash) throws StateMachineException
  {
    try
    {
      m_oBizObj = (IOrder)obj;
      m_oBean = (IRdOrder)m_oBizObj.getDataBean();
      // Handle only if order is associated with sales contract.
      Long sType = m_oBean.getSourceType();
      // Only orders whose source type is 40 are handled. For those, the source key is the sales
      // contract key, and the same code 40 selects the factory in getSalesContract.
      if(sType != null)
      {
        if(sType.intValue() == 40)
        {
          // getSalesContract reads m_scKey, so it has to be assigned before that call.
          m_scKey = m_oBean.getSourceKey();
          m_scBizObj = getSalesContract();
          m_scBean = (SalesContractBean)m_scBizObj.getDataBean();
          // Copy the order and the event into the hashtable, which gets
          // passed to the state machine.
          hash.put("ORDER_OBJECT",obj);
          hash.put("ORDER_EVENT",m_event);

          ISalesContractStateMachine sm = SalesContractAPI.getSalesContractStateMachine();
          sm.performInput(m_inputId,m_scBizObj,user,hash);

        }
      }
    }
    catch ( InputFailedException e )
    {
      // Both failure types are rethrown as StateMachineException with the cause kept, so
      // handleEvent only has to catch one type.
      throw new StateMachineException(e.getMessage(),e);
    }
    catch ( ICCException e )
    {
      throw new StateMachineException(e.getMessage(),e);
    }
  }

  /**
   * Find a sales contract given the key.
   */
  protected ISalesContract getSalesContract()
    throws ICCException
  {
    boolean bFillPrices = false;
    ISalesContractFactory factory = (ISalesContractFactory)CommerceAPI.getFactory(40);
    ISalesContract sc = null;
    // The contract is loaded without filling prices. Only its state and data bean are used here.
    sc = (ISalesContract) factory.getInquiryList(m_scKey,bFillPrices);
    return sc;
  }

  /** The calling event. */
  protected IInputPerformedEvent m_event = null;
  /** The order business object. */
  protected IOrder m_oBizObj = null;
  /** The order data bean. */
  protected IRdOrder m_oBean = null;
  /** The sales contract data bean. */
  protected SalesContractBean m_scBean = null;
  /** The sales contract business object. */
  protected ISalesContract m_scBizObj = null;
  /** The sales contract key. */
  protected Long m_scKey = null;
  /** The input id. */
  protected Long m_inputId = null;

  /** Used for logging. **/
  private static final Logger m_log = LogManager.getLogger(SalesContractOrderEventHandler.class);
}
