/*
 * Applies an accepted or rejected product return to a sales contract, acting as both state-machine
 * evaluator and action handler. canPerformInput checks that the input table holds an order, a
 * return and an operation string. performInputAction reads them again, with the contract passed as
 * obj, then moves each return line's quantity off or back onto the matching contract line and
 * finally recomputes the contract-level fulfilled flag. Both public methods write their inputs
 * into the protected fields, which updateContract and updateFulfilled read, so those helpers rely
 * on performInputAction having set them first.
 */
package com.selnolia.apps.salesContracts.bizAPI;

import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItem;
import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.apps.salesContracts.ISalesContractLineItem;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IEvaluator;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccOneReturn;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.bean.simple.IRdReturnLineItem;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.SalesContractBean;
import com.selnolia.bean.simple.SalesContractLineItemBean;

import java.util.Hashtable;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SalesContractReturnHandler
    implements IEvaluator, IActionHandler  {

    /**
     * ORDER_OBJECT, RETURN_OBJECT and RETURN_OPERATION are keys into the inputHash Hashtable;
     * RETURN_ACCEPT and RETURN_REJECT are values compared against the string found under
     * RETURN_OPERATION.
     */
    public static final String ORDER_OBJECT = "ORDER_OBJECT";
    public static final String RETURN_OBJECT = "RETURN_OBJECT";
    public static final String RETURN_OPERATION = "RETURN_OPERATION";
    public static final String RETURN_ACCEPT = "RETURN_ACCEPTED";
    public static final String RETURN_REJECT = "RETURN_REJECTED";


    /**
     * Only checks that the entries are present: it returns false when any of the three is null,
     * and looks at no contract or quantity. The values found are kept in the fields as a side
     * effect.
     */
    public boolean canPerformInput(IInput input, Object obj,
                                   IRdUser user, // current user
                                   Hashtable inputHash) {
        // get the order
        m_oBizObj = (IOrder)inputHash.get(ORDER_OBJECT);
        // there has to be an order
        if( m_oBizObj == null ) {
            return false;
        }

        // get the return
        m_rBean = (IAccOneReturn)inputHash.get(RETURN_OBJECT);
        if( m_rBean == null) {
            return false;
        }

        // get the operation
        m_operation = (String) inputHash.get(RETURN_OPERATION);
        if( m_operation == null ){
            return false;
        }

        return true;
    }

    public void performInputAction(IInput input, Object obj,
                                   IRdUser user, // current user
                                   Hashtable inputHash)
        throws InputFailedException {

        try {
            // The contract comes from obj rather than from inputHash. The fields are filled again
            // here, so this method does not depend on canPerformInput having run on the same
            // instance.
            m_scBizObj = (ISalesContract) obj;
            m_scBean = (SalesContractBean)m_scBizObj.getDataBean();

            m_oBizObj = (IOrder)inputHash.get(ORDER_OBJECT);
            m_oBean = (IRdOrder)m_oBizObj.getDataBean();

            m_rBean = (IAccOneReturn)inputHash.get(RETURN_OBJECT);

            m_operation = (String) inputHash.get(RETURN_OPERATION);

            updateContract();
            // Runs after updateContract so that the contract flag reflects the line flags just
            // written.
            updateFulfilled();
        } catch(ICCException e){
            throw new InputFailedException(e.getMessage(),e);
        }
    }


    protected void updateContract() throws ICCException {
        // get return line items
        //for all products that have an associated salesContractLineItem
        //decrease (accepted) or increase (rejected) the ordered amount
        //if we have ordered the target amount, set the line as fulfilled
        ListIterator iter = m_rBean.getReturnLineItemIterator();

        while(iter.hasNext()) {
            IRdReturnLineItem rlib = (IRdReturnLineItem)iter.next();
            // Each return line points at an order line by key, and that order line's source key
            // names the contract line it was drawn from. Returned lines with no source key, or
            // whose source key matches no line of this contract, are skipped.
            Long lineKey = rlib.getOrderLineKey();
            IOrderLineItem oli = (IOrderLineItem) m_oBizObj.getLineItem(lineKey);
            OrderLineItemBean oliBean = (OrderLineItemBean) oli.getDataBean();
            Long lineSourceKey = oliBean.getSourceKey();
            if( lineSourceKey == null)
                continue;
            Long rQty = rlib.getQuantityReturned();

            SalesContractLineItem scLine = ( SalesContractLineItem )m_scBizObj.getLineItem(lineSourceKey);
            if( scLine == null)
                continue;
            SalesContractLineItemBean scLineBean = ( SalesContractLineItemBean )scLine.getDataBean();

            Long oldOQty = scLineBean.getOrderedQuantity();
            int newOQty = 0;
            // Any operation other than RETURN_ACCEPT takes the add branch, not just RETURN_REJECT.
            // Example: with 8 ordered, 3 returned and a target of 10, an accepted return gives 5
            // and a rejected one gives 11.
            if( m_operation.equals(RETURN_ACCEPT)) {
                // accepted, so remove the effect
                newOQty = oldOQty.intValue() - rQty.intValue();
            }
            else {
                // rejected, so bring back the contract
                newOQty = oldOQty.intValue() + rQty.intValue();
            }
            int targetQty =scLineBean.getQuantity().intValue();
            // Going over the target fails the whole action here. In the rejected example above, 11
            // > 10 throws, and performInputAction wraps the error as InputFailedException.
            if( newOQty > targetQty) {
                throw new ICCException("Error: Order placed from a SalesContract above the Target Quantity");
            }
            scLineBean.setOrderedQuantity(new Long(newOQty));
            m_log.info("Ordered quantity updated from " + oldOQty + " to "
                                         + newOQty + " on line " + scLineBean.getSKU());

            // Reaching the target exactly counts as fulfilled. Because values above the target
            // throw above, a line is marked true only when newOQty equals targetQty.
            if(newOQty >=targetQty) {
                scLineBean.setFulfilled(Boolean.TRUE);
            }
            else{
                scLineBean.setFulfilled(Boolean.FALSE);
            }
        }
    }

    protected void updateFulfilled() throws ICCException {
        // loop through all the major products, if all are fulfilled, mark as fulfilled
        // if NOT, fulfilled is false.
        ListIterator iter = m_scBizObj.getMajorProductLineItems();
        while(iter.hasNext()) {
            ISalesContractLineItem line =(ISalesContractLineItem) iter.next();
            SalesContractLineItemBean oliBean = (SalesContractLineItemBean)line.getDataBean();

            if( oliBean.getFulfilled() == null || !oliBean.getFulfilled().booleanValue()) {
                // one unfulfilled major line makes the contract unfulfilled
                m_scBean.setFulfilled(Boolean.FALSE);
                return;
            }
        }

        // all were OK to set this TRUE
        m_scBean.setFulfilled(Boolean.TRUE);
        return;
    }

    // Member Variables
    protected IAccOneReturn m_rBean = null;
    protected IOrder m_oBizObj =  null;
    protected IRdOrder m_oBean =  null;
    protected SalesContractBean m_scBean = null;
    protected ISalesContract m_scBizObj = null;
    protected Long m_scKey = null;
    protected String m_operation = null;

    private static final Logger m_log = LogManager.getLogger(SalesContractReturnHandler.class);
}
