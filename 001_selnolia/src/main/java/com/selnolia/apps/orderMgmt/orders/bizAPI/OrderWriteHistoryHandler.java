/*
 * State-machine action handler that records history copies of an order's changed line items.
 * performInputAction reads the optional HistoryComment from the input hashtable and calls
 * writeHistory. writeHistory returns at once in integration mode, or when the order-line-history
 * business-rule preference is off. For each dirty line, copyLineForHistory creates a history bean
 * through the object manager, copies the line into it, strips its ship infos, configuration key
 * and extended attributes, and persists it. ICCExceptions are rethrown as InputFailedException.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.ExtAttributeBean;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.OrderLineItemHistBean;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderWriteHistoryHandler implements IActionHandler {

    protected ResourceBundle OrdersBundle =
    SelnoliaI18N.getBundle ("com.selnolia.reference.apps.orderMgmt.orders.OrdersResourceBundle");

    private static final Logger log = LogManager.getLogger(OrderWriteHistoryHandler.class);

  public void performInputAction (IInput input, Object obj,
                                  IRdUser user, Hashtable ht)
    throws InputFailedException {
    try {
      Order oBizObj = (Order) obj;
      OrderBean oBean = (OrderBean) oBizObj.getDataBean ();
      // Stays empty when no hashtable is passed; if the table has no HistoryComment entry, get
      // returns null instead.
      String comment = "";
      if (ht != null)
        comment = (String) ht.get ("HistoryComment");
      writeHistory (oBean, comment);
    } catch (ICCException e) {
      throw new InputFailedException (e);
    }

  }

  protected void writeHistory (OrderBean oBean, String comment)
    throws ICCException {
    if (OFUtil.ORDER_OF_INTEGRATION)
	return;

    if(!LegacyPreferences.getBoolean("BusinessRule.C3_Orders.enableOrderLineHistory")) {
	return;
    }

    for (Iterator iter = oBean.getOrderLineItemIterator(); iter.hasNext(); ) {
      OrderLineItemBean olib = (OrderLineItemBean) iter.next ();
      Boolean isDirtyBoolean = olib.getDirty();
      // A null dirty flag counts as clean, so only lines explicitly marked true are copied.
      if (isDirtyBoolean != null && isDirtyBoolean.booleanValue() == true) {
          copyLineForHistory(olib);
      }
    }
  }

    protected void copyLineForHistory(OrderLineItemBean olib) throws ICCException {
        OrderLineItemHistBean newBean=(OrderLineItemHistBean)OMWrapper.getObjectByName(OrderLineItemHistBean.class.getName());
        olib.copyBean(newBean);

        // remove the copied ship infos
        IDataBeanIterator iter = (IDataBeanIterator) newBean.getOrderLineItemShipInfoIterator();
        // Each next is followed by prune, which drops that ship info from the new history bean
        // before it is persisted.
        while (iter.hasNext()) {
            iter.next();
            iter.prune();
        }
        // clear the configuration key
        newBean.setConfigurationKey(null);

        // remove any ExtAttributes
        for (ListIterator attribIter = newBean.getExtAttributeIterator();
                                        attribIter.hasNext();) {
            ExtAttributeBean attrib = (ExtAttributeBean) attribIter.next ();
            if((OrderWriteHistoryHandler.log).isDebugEnabled()) 
           	 log.debug("copyLineForHistory removing ExtAttribute ("+attrib.getName()+","+attrib.getValue()+")");
            // Removing through the iterator keeps the loop valid while the list shrinks.
            attribIter.remove();
        }

        // Runs only after all the stripping above, so the persisted history bean has no ship
        // infos, configuration key or extended attributes.
        newBean.persist();
    }

}
