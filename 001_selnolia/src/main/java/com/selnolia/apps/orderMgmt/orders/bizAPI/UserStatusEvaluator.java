/*
 * Evaluator that decides whether an order state-machine input may run, based on the status of the
 * ordering user and partner. It allows the input when the order reports a valid user status.
 * Otherwise, for input 125 only, it allows it when exactly one of the user, partner and inherited
 * partner statuses is closed and the other two are open. A missing user or partner status counts
 * as open, and a missing inherited status takes the partner status. Every other case logs a
 * localized invalid-user-status message and returns false.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.appservices.stateMachine.IEvaluator;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderBean;

import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserStatusEvaluator implements IEvaluator {

  private static final Logger logger = LogManager.getLogger (UserStatusEvaluator.class);
	
  protected OrderBean oBean = null;
  protected Order oBizObj = null;

  public boolean canPerformInput (IInput input, Object obj, IRdUser user, Hashtable ht) {
    oBizObj = (Order) obj;
    oBean = (OrderBean) oBizObj.getDataInterface ();
    if (oBizObj.isUserStatusValid())
      return true;
    if (input.getInputId().intValue() == 125) {
    	Long userStatus = oBean.getUserStatusCode();
    	Long partnerStatus = oBean.getPartnerStatusCode();
    	Long partnerInheritedStatus = oBean.getInheritedPartnerStatusCode();
    	if (userStatus == null)
    		userStatus = IRdUserContactHelper.USER_STATUS_OPEN;
    	if (partnerStatus == null)
    		partnerStatus = IRdUserContactHelper.USER_STATUS_OPEN;
    	// if no inherited status is set, use the partner status.
    	if (partnerInheritedStatus == null)
    		partnerInheritedStatus = partnerStatus;
    	if (IRdUserContactHelper.USER_STATUS_CLOSED.equals(userStatus)
    			&& IRdUserContactHelper.USER_STATUS_OPEN.equals(partnerStatus)
    			&& IRdUserContactHelper.USER_STATUS_OPEN.equals(partnerInheritedStatus))
    		return true;
    	if (IRdUserContactHelper.USER_STATUS_OPEN.equals(userStatus)
    			&& IRdUserContactHelper.USER_STATUS_CLOSED.equals(partnerStatus)
    			&& IRdUserContactHelper.USER_STATUS_OPEN.equals(partnerInheritedStatus))
      return true;
    	if (IRdUserContactHelper.USER_STATUS_OPEN.equals(userStatus)
    			&& IRdUserContactHelper.USER_STATUS_OPEN.equals(partnerStatus)
    			&& IRdUserContactHelper.USER_STATUS_CLOSED.equals(partnerInheritedStatus))
    		return true;
    }
    // Reached when the status is invalid and either the input is not 125 or no allowed combination
    // matched.
    ResourceBundle OrdersBundle =
    	SelnoliaI18N.getBundle ("com.selnolia.reference.apps.orderMgmt.orders.OrdersResourceBundle");
        logger.info(OrdersBundle.getString ("CMGT_ORDERS_INVALID_USER_STATUS"));
    
    return false;
  }
}
