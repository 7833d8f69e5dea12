/*
 * State-machine action handler that copies an order's pricing discounts into its order discounts
 * at both cart and line level, but skips orders sourced from a quote. performInputAction stores
 * the Order and its bean in fields, and saveDiscounts then reads them, so saveDiscounts works only
 * after those fields are set. Order inquiry list API errors fail the input, while other
 * ICCExceptions are logged with the order number and ignored.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderBean;

import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderSaveDiscountsHandler implements IActionHandler {

	private static final Logger logger = LogManager.getLogger(OrderSaveDiscountsHandler.class);
	
  protected ResourceBundle OrdersBundle =
    SelnoliaI18N.getBundle ("com.selnolia.reference.apps.orderMgmt.orders.OrdersResourceBundle");
  protected OrderBean oBean = null;
  protected Order oBizObj = null;

  public void performInputAction (IInput input, Object obj, IRdUser user, Hashtable ht)
    throws InputFailedException {
    oBizObj = (Order) obj;
    oBean = (OrderBean) oBizObj.getDataBean ();
    try {
      saveDiscounts ();
	}catch (OrderInquiryListAPIException e) {
			throw new InputFailedException (e);

	}catch (ICCException e) {
			String orderNumber = oBean.getOrderNumber();
			logger.error("Exception in the postProcessing of Order Placement for Order - " + orderNumber);
			e.printStackTrace();
			// we do not throw this exception
	}
  }

  protected void saveDiscounts() throws ICCException
  {
    // Orders from a quote are left alone and get no discounts copied.
    if (!oBizObj.isSourceQuote ())
    {
    	boolean saveCartLevelDiscounts = true;
    	boolean saveLineLevelDiscounts = true;
    	boolean saveErrors = false;
      oBizObj.copyPricingDiscountsToOrderDiscounts (saveCartLevelDiscounts, saveLineLevelDiscounts, saveErrors);
    }
  }
}
