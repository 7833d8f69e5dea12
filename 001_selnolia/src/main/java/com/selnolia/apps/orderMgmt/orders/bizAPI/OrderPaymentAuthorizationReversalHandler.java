/*
 * State-machine action handler that reverses the payment authorization on an order. It gets the
 * payment helper from the object manager and passes it the order's data bean and the acting user's
 * key. An ICCException is logged and not rethrown, so the state-machine input still completes when
 * the reversal fails.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.appservices.payment.IOrderPaymentHelper;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderBean;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderPaymentAuthorizationReversalHandler implements IActionHandler {
  private Logger logger = LogManager.getLogger (OrderPaymentAuthorizationReversalHandler.class);

  public void performInputAction (IInput input, Object obj, IRdUser user, Hashtable ht)
    throws InputFailedException {
    try {
      // The object must be an Order business object; any other type throws a ClassCastException,
      // which this catch does not handle.
      Order oBizObj = (Order) obj;
      OrderBean ob = (OrderBean) oBizObj.getDataBean ();
      IOrderPaymentHelper helper = (IOrderPaymentHelper) OMWrapper.getObject (IOrderPaymentHelper.class);
      helper.performAuthorizationReversal (ob, user.getUserKey ());
    } catch (ICCException e) {
      logger.error ("Error occurred during payment authorization reversal", e);
    }
  }
}
