/*
 * Handles an order placed on credit hold. It first runs the base class event handling, then
 * creates a system task for the order, named from the task manager resource bundle. handleEvent
 * returns true whatever the base class returns, and task creation failures are logged rather than
 * thrown.
 */
package com.selnolia.reference.apps.orderMgmt.orders;

import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.taskMgr.ITaskFactory;
import com.selnolia.api.appservices.stateMachine.InputPerformedEventHandler;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdOrder;

import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderOnCreditHoldEventHandler
   extends InputPerformedEventHandler
{

  private static final Logger log =
      LogManager.getLogger
      ( OrderOnCreditHoldEventHandler.class );

   /**
    * Handle the requested events, and
    * defer to base class for the sync/async code.
    */
  @Override
  public boolean handleEvent( SelnoliaEvent event )
  {
    LegacyPreferences.getBoolean("C3_Orders.sendRFQEmails");
    boolean bReturnValue = true;
    super.handleEvent( event );

    createTask();

    return bReturnValue;
  }

  public void createTask() {
    ResourceBundle rbs =
       SelnoliaI18N.getBundle("com.selnolia.reference.apps.taskMgr.TaskMgrResourceBundle");


    try{

        // The task is tied to the order's shopping cart key under type EnterpriseCommerce, with
        // the partner and owning user taken from the order bean. m_event is read here after
        // super.handleEvent, so it must already hold the order event.
        IOrder order = (IOrder )m_event.getObject();
        IRdOrder orderBean  = (IRdOrder) order.getDataBean();
        ITaskFactory iTaskFactory = (ITaskFactory) OMWrapper.getObject(ITaskFactory.class );
        Long commerceKey = orderBean.getShoppingCartKey();
        Long partnerKey = orderBean.getPartnerKey();
        Long ownedBy = orderBean.getOwnedBy();
        iTaskFactory.createSystemTask(rbs.getString("CMGT_SYSTEM_GENERATED_ORDER_ON_CREDIT_HOLD_NAME"),"EnterpriseCommerce",commerceKey,new Long(2),partnerKey,ownedBy);
    }catch(Exception ex) {
        log.error("Unable to create order on credit hold task", ex);
    }

  }


  public void doEmails() { }
}
