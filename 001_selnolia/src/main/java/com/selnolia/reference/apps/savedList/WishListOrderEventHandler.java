package com.selnolia.reference.apps.savedList;

import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.OrderPlaceEvent;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.IInputPerformedEvent;
import com.selnolia.api.appservices.stateMachine.StateMachineException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataWishlistLineItemExtn;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.WishlistLineItemExtnBean;

import java.util.Hashtable;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event consumer that, when an order is placed, adds each ordered quantity to the purchased count
 * of the wish-list line item that order line came from.
 */
public class WishListOrderEventHandler implements EventConsumer {
  protected IInputPerformedEvent m_event = null;
  protected IOrder m_oBizObj = null;
  protected IRdOrder m_oBean = null;
  protected Long m_inputId = null;
  private static final Logger m_log = LogManager.getLogger(WishListOrderEventHandler.class);

  public boolean handleEvent( SelnoliaEvent event ) {

    m_event = (IInputPerformedEvent)event;

    // Only order-place events are acted on; any other input-performed event passes through without
    // changes.
    if (m_event instanceof OrderPlaceEvent) {
      //Order Place Event Occurred.

      try {
        //Send the Order Information see doHandleEvent for the
        //input required.
        doHandleEvent(m_event.getInput(),m_event.getObject(),m_event.getUser(),m_event.getHT());

      } catch (StateMachineException e) {
        // The failure is only logged, and the event is still reported as handled.
        m_log.error(e.getMessage());
        //Insert any additional logic necessary to recover from the exception.
      }
    }

    // Always returns true, whether or not the wish-list update succeeded.
    return true;
  }


  /**
   * Called from <code>handleEvent</code> if <code>event</code> is an instance of
   * {@link OrderPlaceEvent}; updates the purchased quantities of the wish list
   * line items the order's line items came from.
   * @param input a {@link IInput} input
   * @param obj The Biz Object on which the action will be completed.
   * @param user The invoking <code>IRdUser</code>.
   * @param ht A Hashtable containing any info of interest.
   * @throws StateMachineException to cause the inputs completion to be
   *  reported as failed.
   */
  public void doHandleEvent(IInput input, Object obj, IRdUser user,
                               Hashtable ht) throws StateMachineException {

    try {
      m_oBizObj = (IOrder)obj;
      m_oBean =  (IRdOrder) m_oBizObj.getDataBean();
      updateWishListQtyPurchased(m_oBean);
    } catch (ICCException e) {
    	// Rethrown as a StateMachineException, with the original as the cause, so the input's
    	// completion is reported as failed.
    	throw new StateMachineException(e.getMessage(),e);
    }
    
  }

  protected void updateWishListQtyPurchased (IRdOrder m_oBean) throws ICCException {
	  Iterator m_oBeanIt = m_oBean.getLineItemIterator();
      while(m_oBeanIt.hasNext()) {
      	OrderLineItemBean iOrderInquiryListLineItem = (OrderLineItemBean) m_oBeanIt.next();
      	// Only order lines with a wish-list source cart key came from a wish list; all others are
      	// skipped.
      	if (iOrderInquiryListLineItem.getWishListSourceCartKey() != null) {
      		IDataWishlistLineItemExtn wbean = (IDataWishlistLineItemExtn) 
      								OMWrapper.getObject(WishlistLineItemExtnBean.class);
    		// The order line's source key is the key of the wish-list line item to restore.
    		wbean.setLineItemKey(iOrderInquiryListLineItem.getSourceKey());
    		wbean.restore(getDataContext(),null);
    		
    		// A null stored quantity counts as zero. For example, stored 2 and ordered 3 gives 5,
    		// while stored null and ordered 3 gives 3.
    		long quantityPurchased = 0;
    		
    		if (wbean.getQuantityPurchased() != null) {
    			quantityPurchased = wbean.getQuantityPurchased();
    		}
    		
    		quantityPurchased += iOrderInquiryListLineItem.getQuantity();
    		wbean.setQuantityPurchased(new Long(quantityPurchased));
    			
    		// Each matching item is persisted on its own, so an exception part way through leaves
    		// the earlier items already updated.
    		wbean.persist(getDataContext());
    		//update the qtypurchased here
    	}
      }
  }
  /**
   * Returns a new DataContext on every call.
   */
  private DataContext getDataContext() {
		DataContext dataContext = new DataContext();
		return dataContext;
	}
}
