/*
 * Handles the state-machine input that sends a newly created order to a remote system. A
 * preference read on each call chooses between the OF system and the ERP path, and on success
 * SENT_TO_ERP is recorded in the passed hashtable.
 */
package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderOFDataBean;
import com.selnolia.bean.simple.RemoteOrderCreateBean;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderCreateAtERPHandler extends SendMsgToERPHandler{

     // Log4j  logging object
     private static final Logger log = LogManager.getLogger(OrderCreateAtERPHandler.class);

    /** Creates new OrderCreateAtERPHandler */
    public OrderCreateAtERPHandler() {
    }


     /**
      * obj must be an Order. It and its data bean are stored in inherited fields before
      * setAndGetBasicVariables runs. The OF path sends the order with a fresh OrderOFDataBean plus
      * the OF create message type and API. The ERP path sends a RemoteOrderCreateBean marked as a
      * create request. An ICCException becomes the cause of the InputFailedException; any other
      * Throwable is logged and passed on by message only.
      */
     @Override
     public void performInputAction(IInput input, Object obj, IRdUser user, Hashtable ht)
        throws InputFailedException {

        oBizObj = (Order) obj;
        oBean = (OrderBean) oBizObj.getDataBean();

        try {
            setAndGetBasicVariables(obj);

            boolean orderOFIntegration = LegacyPreferences.getBoolean("SterlingFulfillment.OrderOFIntegration");
            if(orderOFIntegration) {
                OrderOFDataBean oFBean = (OrderOFDataBean) OMWrapper.getObject(OrderOFDataBean.class);
                sendOrderToOF(oBean, OFUtil.OF_ORDER_CREATE_REQ_MSG_TYPE, OFUtil.OF_ORDER_CREATE_API, oFBean);
            } else {
                RemoteOrderCreateBean rob = (RemoteOrderCreateBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.RemoteOrderCreateBean");
                rob.setERPSpecificCreateField(OrdersConstants.ORDER_CREATE_REQUEST_FROM_DEBS_TO_ERP);

                sendOrderToERP(oBean
                               ,"ERPOrderCreateRequest"
                               ,rob);
            }

            // Reached only after a send returns without throwing, so a failed call does not set
            // this flag.
            ht.put("SENT_TO_ERP",Boolean.TRUE);

        } catch (ICCException e) {
            throw new InputFailedException(e);
        } catch (Throwable t) {
            log.error("Error occurred while trying to send Order create request to remote system ", t);
            throw new InputFailedException(t.getMessage());
        }
    }


}
