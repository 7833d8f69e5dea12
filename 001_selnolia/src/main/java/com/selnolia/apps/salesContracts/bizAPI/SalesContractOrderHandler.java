package com.selnolia.apps.salesContracts.bizAPI;

import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItem;
import com.selnolia.api.apps.orderMgmt.orders.OrderCancelEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrderCancelRejectedByERPEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrderChangeEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrderPlaceEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrderPlaceRejectedByERPEvent;
import com.selnolia.api.apps.orderMgmt.orders.OrderRejectedByApproverEvent;
import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.apps.salesContracts.ISalesContractLineItem;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IEvaluator;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.SalesContractBean;
import com.selnolia.bean.simple.SalesContractLineItemBean;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Updates a sales contract's ordered quantities and fulfilled flags from order events, and serves
 * as both evaluator and action handler. Each call stores its values in instance fields, so an
 * instance keeps whatever the last call set.
 */
public class SalesContractOrderHandler
    implements IEvaluator, IActionHandler  {

    public static final String ORDER_OBJECT = "ORDER_OBJECT";
    public static final String ORDER_EVENT = "ORDER_EVENT";
    public static final String ORDER_OBJECT_BEFORE_CHANGES = "ORDER_OBJECT_BEFORE_CHANGES";

    /**
     * Accepts the input only when the hash holds an order under ORDER_OBJECT and an event under
     * ORDER_EVENT. A missing entry returns false instead of throwing, and both values are kept in
     * fields.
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

        // get the event
        m_event = (InputPerformedEvent)inputHash.get(ORDER_EVENT);
        if( m_event == null) {
            return false;
        }

        return true;
    }

    public void performInputAction(IInput input, Object obj,
                                   IRdUser user, // current user
                                   Hashtable inputHash)
        throws InputFailedException {

        try {
            m_scBizObj = (ISalesContract) obj;
            m_scBean = (SalesContractBean)m_scBizObj.getDataBean();

            m_oBizObj = (IOrder)inputHash.get(ORDER_OBJECT);
            m_oBean = (IRdOrder)m_oBizObj.getDataBean();

            m_event = (InputPerformedEvent)inputHash.get(ORDER_EVENT);

            // Place and ERP-rejected cancel are handled alike, and both add the order's line
            // quantities to the contract.
            if( (m_event instanceof OrderPlaceEvent) ||
                (m_event instanceof OrderCancelRejectedByERPEvent) ) {
                updateContractOrderPlaceEvent();
            } else if ( m_event instanceof OrderChangeEvent ){
                // order is changed, contract quantity is changed
                m_orderBeforeChange = ( IRdOrder) inputHash.get(ORDER_OBJECT_BEFORE_CHANGES);
                updateContractOrderChangeEvent();
            } else if ( (m_event instanceof OrderCancelEvent) ||
                        (m_event instanceof OrderPlaceRejectedByERPEvent) ||
                        (m_event instanceof OrderRejectedByApproverEvent) ) {
                updateContractOrderCancelEvent();
            } else {
                // Any other event type fails the input, because the catch below turns this into
                // InputFailedException.
                throw new ICCException("Unknown order event given to apply on sales contract");
            }

            // Runs after every event type, so the contract-level flag reflects the line flags just
            // written.
            updateFulfilled();

        } catch(ICCException e)
        {
            throw new InputFailedException(e.getMessage(),e);
        }
    }


    /**
     * Walks all order line items here, while the change and cancel paths use only major lines.
     */
    protected void updateContractOrderPlaceEvent() throws ICCException {
        // get all line items
        //for all products that have an associated salesContractLineItem
        //increase the ordered amount
        //if we have ordered the target amount, set the line as fulfilled
        ListIterator iter = m_oBizObj.getAllLineItems();

        while(iter.hasNext()) {
            IOrderLineItem line =  (IOrderLineItem)iter.next();
            OrderLineItemBean oliBean = (OrderLineItemBean)line.getDataBean();

            Long qty = oliBean.getQuantity();
            Long lineSourceKey = oliBean.getSourceKey();
            // Skips lines with a null source key and lines whose source is not a line of this
            // contract.
            if( lineSourceKey == null)
                continue;
            SalesContractLineItem scLine = ( SalesContractLineItem )m_scBizObj.getLineItem(lineSourceKey);
            if( scLine == null)
                continue;
            SalesContractLineItemBean scLineBean = ( SalesContractLineItemBean )scLine.getDataBean();

            Long oldOQty = scLineBean.getOrderedQuantity();
            int newOQty = 0;
            // A null ordered quantity counts as zero. For example, null plus 5 gives 5, and 3 plus
            // 5 gives 8.
            if( oldOQty == null) {
                newOQty = qty.intValue();
            }
            else {
                newOQty = oldOQty.intValue() + qty.intValue();
            }
            Long scTargetQty = scLineBean.getQuantity();
            // A contract line with no target quantity is left untouched, including its
            // ordered quantity.
            if( scTargetQty == null) {
                continue;
            }
            int targetQty =scLineBean.getQuantity().intValue();
            // Going over target is only logged, and the line is still updated and marked
            // fulfilled.
            if( newOQty > targetQty) {
                // the contract is allowed to go above the target quantity
                m_log.warn("Order placed/updated with above the target quantity on line item " + scLineBean.getSKU());
            }
            scLineBean.setOrderedQuantity(new Long(newOQty));
            m_log.info("Ordered quantity updated from " + oldOQty + " to "
                                         + newOQty + " on line " + scLineBean.getSKU());

            // With a target of 10, an ordered quantity of 10 or more gives TRUE and 9 gives FALSE.
            if(newOQty >=targetQty) {
                scLineBean.setFulfilled(Boolean.TRUE);
            }
            else{
                scLineBean.setFulfilled(Boolean.FALSE);
            }
        }
    }

    /**
     * Adds the per-source difference between the current order and its pre-change snapshot. For
     * example, before 4 and after 7 adds 3, while before 4 and after 2 adds -2.
     */
    protected void updateContractOrderChangeEvent() throws ICCException {
        // when order is changed, the quantity is also changed.
        // need to update the sales contract quantity by
        // newquantity - previousquantity ( could be positive or negative)
        // using m_orderBeforeChange

        // first prepare the maps.

        HashMap beforeMap = new HashMap();
        HashMap afterMap = new HashMap();

        // load up the before map
        ListIterator iterator = m_orderBeforeChange.getLineItemIterator();
        // The snapshot includes every sourced line, major or not, keyed by source key. A later
        // line with the same key overwrites the earlier quantity.
        while( iterator.hasNext() ) {
            OrderLineItemBean oliBean = (OrderLineItemBean) iterator.next();
            Long qty = oliBean.getQuantity();
            Long lineSourceKey = oliBean.getSourceKey();
            if( lineSourceKey == null)
                continue;
            beforeMap.put(lineSourceKey,qty);
        }

        // Only major lines of the current order are compared against the snapshot.
        ListIterator iter = m_oBizObj.getMajorProductLineItems();

        // get the difference and write to afterMap
        while(iter.hasNext()) {
            IOrderLineItem line =  (IOrderLineItem)iter.next();
            OrderLineItemBean oliBean = (OrderLineItemBean)line.getDataBean();

            Long qty = oliBean.getQuantity();
            Long lineSourceKey = oliBean.getSourceKey();
            if( lineSourceKey == null) {
                // line not sourced from the sales contract
                continue;
            }

            Long beforeChangeQty = (Long) beforeMap.get(lineSourceKey);
            // A key missing from the snapshot is a newly added line, so its whole quantity becomes
            // the delta.
            if( beforeChangeQty == null) {
                beforeChangeQty = new Long(0) ;
            }

            Long diffQty = new Long (qty.intValue() - beforeChangeQty.intValue());

            afterMap.put(lineSourceKey,diffQty);
            // now remove the entries from before map, so
            // the remaining entries will be sources from which line items have been removed
            // from the order and hence we need to adjust the sales contract
            beforeMap.remove(lineSourceKey);

        }

        // need to handle all the removed line items from the order

        Set beforeMapKeySet = beforeMap.keySet();
        Iterator beforeMapIter = beforeMapKeySet.iterator();

        while(beforeMapIter.hasNext()) {
            Long lineSourceKey = (Long) beforeMapIter.next();
            Long beforeChangeQty = (Long) beforeMap.get(lineSourceKey);
            afterMap.put(lineSourceKey,new Long(-beforeChangeQty.intValue()));
        }


        // now ready to do the processing
        Set afterMapKeySet = afterMap.keySet();
        Iterator afterMapIter = afterMapKeySet.iterator();

        while(afterMapIter.hasNext()) {
            Long lineSourceKey = (Long) afterMapIter.next();
            Long afterChangeQty = (Long) afterMap.get(lineSourceKey);
            SalesContractLineItem scLine = ( SalesContractLineItem )m_scBizObj.getLineItem(lineSourceKey);
            if( scLine == null)
                continue;
            SalesContractLineItemBean scLineBean = ( SalesContractLineItemBean )scLine.getDataBean();
            // A contract line with no target quantity is left untouched, as on placement.
            if( scLineBean.getQuantity() == null)
                continue;

            Long oldOQty = scLineBean.getOrderedQuantity();
            int newOQty = 0;
            // A null ordered quantity counts as zero, so the delta alone becomes the ordered
            // quantity.
            if( oldOQty == null) {
                newOQty = afterChangeQty.intValue();
            }
            else {
                newOQty = oldOQty.intValue() + afterChangeQty.intValue();
            }
            int targetQty =scLineBean.getQuantity().intValue();
            // As with placement, exceeding the target is only logged and does not stop the update.
            if( newOQty > targetQty) {
                m_log.warn("Order changed with above the target quantity on line item " + scLineBean.getSKU());
            }
            scLineBean.setOrderedQuantity(new Long(newOQty));
            m_log.info("Ordered quantity updated from " + oldOQty + " to "
                                         + newOQty + " on line " + scLineBean.getSKU());

            if(newOQty >=targetQty) {
                scLineBean.setFulfilled(Boolean.TRUE);
            }
            else{
                scLineBean.setFulfilled(Boolean.FALSE);
            }
        }

    }

    /**
     * Subtracts each sourced major line's quantity. The fulfilled flag is cleared even when the
     * remaining amount still reaches the target.
     */
    protected void updateContractOrderCancelEvent() throws ICCException {
        // get all major line items
        //for all products that have an associated salesContractLineItem
        //decrease the ordered amount and mark the line as not fulfilled
        ListIterator iter = m_oBizObj.getMajorProductLineItems();

        while(iter.hasNext()) {
            IOrderLineItem line =  (IOrderLineItem)iter.next();
            OrderLineItemBean oliBean = (OrderLineItemBean)line.getDataBean();

            Long qty = oliBean.getQuantity();
            Long lineSourceKey = oliBean.getSourceKey();
            if( lineSourceKey == null)
                continue;
            SalesContractLineItem scLine = ( SalesContractLineItem )m_scBizObj.getLineItem(lineSourceKey);
            if( scLine == null)
                continue;
            SalesContractLineItemBean scLineBean = ( SalesContractLineItemBean )scLine.getDataBean();

            Long oldOQty = scLineBean.getOrderedQuantity();
            int newOQty = 0;
            // Any null ordered quantity fails the whole input through InputFailedException, which
            // also skips updateFulfilled.
            if( oldOQty == null) {
                // nothing was recorded as ordered for this line
                throw new ICCException("Error: SalesContract cannot have null ordered quantity");
            }
            else {
                // For example, ordered 10 and cancelling 4 leaves 6.
                newOQty = oldOQty.intValue() - qty.intValue();
            }
            scLineBean.setOrderedQuantity(new Long(newOQty));
            m_log.info("Ordered quantity updated from " + oldOQty + " to "
                                         + newOQty + " on line " + scLineBean.getSKU());
            scLineBean.setFulfilled(Boolean.FALSE);
        }
    }


    /**
     * Every line, major or not, must be fulfilled. A null flag counts as unfulfilled, and a
     * contract with no lines is marked fulfilled.
     */
    protected void updateFulfilled() throws ICCException {
        // loop through all the line items, if all are fulfilled, mark as fulfilled
        // if NOT, fulfilled is false.
        ListIterator iter = m_scBizObj.getAllLineItems();

        while(iter.hasNext()) {
            ISalesContractLineItem line =(ISalesContractLineItem) iter.next();
            SalesContractLineItemBean oliBean = (SalesContractLineItemBean)line.getDataBean();
            if( oliBean.getFulfilled() == null || !oliBean.getFulfilled().booleanValue()) {
                // one unfulfilled line makes the contract unfulfilled
                m_scBean.setFulfilled(Boolean.FALSE);
                return;
            }
        }

        // all were OK to set this TRUE
        m_scBean.setFulfilled(Boolean.TRUE);
        return;
    }


    // Member Variables
    protected IOrder m_oBizObj =  null;
    protected IRdOrder m_oBean =  null;
    protected SalesContractBean m_scBean = null;
    protected ISalesContract m_scBizObj = null;
    protected Long m_scKey = null;
    protected InputPerformedEvent m_event = null;
    protected IRdOrder m_orderBeforeChange = null;

    private static final Logger m_log = LogManager.getLogger(SalesContractOrderHandler.class);
}
