/*
 * Wraps one line of a storefront order. It reads its price and status from an OrderLineItemBean
 * once the order is placed, and from the inquiry-list bean before that. It changes line state only
 * through the storefront order state machine. Each transition (reset to in-process, reject,
 * cancel, ship) follows the same steps. It checks that the action is legal for the current order
 * and line status, then writes the shipped quantity, which is scaled down through product minor
 * lines. It then sets the line status and copies it onto minor lines, and marks the line dirty.
 * When the machine answers with the rollup placeholder state, it asks the order to recompute its
 * own status from its lines.
 */
package com.selnolia.apps.hosting.orderMgmt.bizAPI;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.hosting.StorefrontAPI;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrder;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderLineItem;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderStateMachine;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderStateMachineConstants;
import com.selnolia.api.apps.hosting.orderMgmt.StorefrontOrderAPIException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItem;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItem;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderInquiryListLineItemBean;
import com.selnolia.bean.simple.OrderLineItemBean;

import java.math.BigDecimal;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorefrontOrderLineItem extends OrderInquiryListLineItem implements IStorefrontOrderLineItem
{
	private static final Logger log = LogManager.getLogger(StorefrontOrderLineItem.class);
	/**
	 * Overload used when the owning order is placed, so the bean carries order-level fields such
	 * as order list price and line status.
	 */
	public StorefrontOrderLineItem(StorefrontOrder list, OrderLineItemBean lineItemBean) throws InquiryListAPIException
	{
		super(list, lineItemBean);
	}

	/**
	 * Overload used while the order is not yet placed and only inquiry-list fields exist.
	 */
	public StorefrontOrderLineItem(StorefrontOrder list, OrderInquiryListLineItemBean lineItemBean) throws InquiryListAPIException
	{
		super(list, lineItemBean);
	}
	
	/**
	 * Picks the price in order of precedence. A placed order's recorded list price comes first. If
	 * that is null or the order is unplaced, external products and lines with a saved price use
	 * the saved list price. Any other line uses the current list price.
	 */
	public BigDecimal getPrice() throws InquiryListAPIException
	{
		IStorefrontOrder order = (IStorefrontOrder)list;
		OrderInquiryListLineItemBean line = (OrderInquiryListLineItemBean)lineItemBean;
		if (order.isPlacedOrder()) {
			// The cast holds because a placed order pairs its lines with OrderLineItemBean, as
			// getShoppingCartLineItem arranges.
			BigDecimal listPrice = ((OrderLineItemBean)line).getOrderListPrice();
			if (listPrice != null) 			
				return listPrice;
		}		
    	if(isExternalProduct() || isPriceSaved())
    		return line.getSavedListPrice();
		return line.getListPrice();
	}
	
	/**
	 * Applies the same three-way precedence as getPrice to the aux price iterators. When the
	 * preference is off or absent (default false), it returns emptyListIterator.
	 */
	public ListIterator getAuxPriceIterator() throws InquiryListAPIException 
	{
		if(LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
			IStorefrontOrder order = (IStorefrontOrder)list;
			OrderInquiryListLineItemBean line = (OrderInquiryListLineItemBean)lineItemBean;
			if (order.isPlacedOrder()) {
				BigDecimal listPrice = ((OrderLineItemBean)line).getOrderListPrice();
				// The main order list price, not any aux value, decides whether the order-level
				// aux iterator is used.
				if (listPrice != null) 			
					return ( (OrderLineItemBean)line).getOrderLineItemAuxOrderListPriceIterator();
			}	
			if(isExternalProduct() || isPriceSaved())
	    		return line.getLineItemAuxSavedListPriceIterator();
			return line.getLineItemAuxListPriceIterator();
	    }
		return emptyListIterator;
    }
	
	
	/**
	 * Builds a line item through OMWrapper, casting the bean to the type that matches the order's
	 * placed state so the matching constructor is chosen. Any failure is logged at info and yields
	 * null.
	 */
	protected ShoppingCartLineItem getShoppingCartLineItem(LineItemBean lineItemBean) throws InquiryListAPIException
	{
		try {			
			IStorefrontOrder order = (IStorefrontOrder)list;
			if(order.isPlacedOrder()) {
				return (com.selnolia.apps.hosting.orderMgmt.bizAPI.StorefrontOrderLineItem)OMWrapper.getObject
				(com.selnolia.apps.hosting.orderMgmt.bizAPI.StorefrontOrderLineItem.class, 
						(StorefrontOrder)list, (OrderLineItemBean)lineItemBean);
			}
			return (StorefrontOrderLineItem)OMWrapper.getObject
				(com.selnolia.apps.hosting.orderMgmt.bizAPI.StorefrontOrderLineItem.class, 
						(StorefrontOrder)list, (OrderInquiryListLineItemBean)lineItemBean);
		}
		catch (Exception e) {
			log.info(e.getMessage());
		}
		return null;
	}

	/**
	 * True only when the state machine allows the order-change line action for the current order
	 * and line status. A null order or any exception gives false.
	 */
	public boolean isModifiable() throws InquiryListAPIException
	{
		try {
			IStorefrontOrder order = (IStorefrontOrder)list;
			if (order == null) return false;
			IStorefrontOrderStateMachine stateMachine = 
				StorefrontAPI.getFactory().getStorefrontOrderStateMachine();
			return stateMachine.isValidActionOnLine(order.getOrderStatus(), getLineStatus(), stateMachine.getOrderChangeLineAction());
		}
		catch (Exception e) {
			log.info(e.getMessage());
		}
		return false;
	}
	
	/**
	 * Also true for lines flagged as externally configured, even if the parent class says no.
	 */
	public boolean isConfigurable() throws InquiryListAPIException
	{
		if(super.isConfigurable())
			return true;
		return isExternalConfiguration();
	}
	
	public boolean isConfigured() throws InquiryListAPIException 
	{
		if (super.isConfigured()) 
			return true;
		return isExternalConfiguration();
	}
	
	/**
	 * Matches only the exact, case-sensitive flag "T". A null or any other flag counts as not
	 * external.
	 */
	public boolean isExternalConfiguration()
	{
		String configFlag = lineItemBean.getConfigFlag();
		if ( (configFlag != null) && (configFlag.equals("T")))
			return true;
		return false;
	} 
	
	/**
	 * Moves the line to the in-process state. The shipped quantity becomes zero, which scales to
	 * zero on every product minor line.
	 */
	public void resetToInProcessTransient() throws StorefrontOrderAPIException
	{
		try {
			Long action = IStorefrontOrderStateMachineConstants.ADMIN_IN_PROCESS_LINE_ACTION;
					
			IStorefrontOrder order = (IStorefrontOrder)list;
	
			Long lOrderStatus = order.getOrderStatus();
			IStorefrontOrderStateMachine storefrontOrderStateMachine = StorefrontAPI.getFactory().getStorefrontOrderStateMachine();
			
			// check if action is legal
			if (!storefrontOrderStateMachine.isValidActionOnLine(lOrderStatus, getLineStatus(), action)) {
				// An illegal transition stops before anything is written, so the line is left
				// unchanged.
				ResourceBundle rb = SelnoliaI18N.getBundle(
						"com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle");
				throw new StorefrontOrderAPIException(rb.getString("CMGT_E_INVALID_NEXT_ORDER_STATE"));
			}
			// A shipped quantity of 0 gives a ratio of 0, so quantityShipped becomes
			// round(requested * 0) = 0 on this line and its product minor lines.
			setShippedQuantity(new Long(0L));
			setLineState(action);
			// flag line as dirty
			setDirty(true);
			// => roll up order state from line states (if required)
			Long lOrderResultStatus = storefrontOrderStateMachine.getResultStateForOrder(lOrderStatus, action);
			// Only the placeholder result triggers a rollup. A null or concrete result leaves the
			// order status as it is here.
			if(lOrderResultStatus != null && lOrderResultStatus.equals(IStorefrontOrderStateMachineConstants.ROLLUP_PLACE_HOLDER_ORDER_STATE))  {
				((StorefrontOrder)order).rollupOrderStateFromLineStates();
			}
		}
		catch (Exception e) {
			// Every failure, including the localized illegal-transition exception above, is
			// wrapped in a new StorefrontOrderAPIException.
			throw new StorefrontOrderAPIException(e);
		}
	}
		
	/**
	 * Same sequence as resetToInProcessTransient, but with the admin reject action. Shipped
	 * quantity is also zeroed.
	 */
	public void rejectTransient() throws StorefrontOrderAPIException
	{
		try {
			IStorefrontOrder order = (IStorefrontOrder) list;

			Long lOrderStatus = order.getOrderStatus();
			Long action = IStorefrontOrderStateMachineConstants.ADMIN_REJECT_LINE_ACTION;
			IStorefrontOrderStateMachine storefrontOrderStateMachine = StorefrontAPI.getFactory().getStorefrontOrderStateMachine();
			
			// check if action is legal
			if (!storefrontOrderStateMachine.isValidActionOnLine(lOrderStatus, getLineStatus(), action)) {
				ResourceBundle rb = SelnoliaI18N.getBundle(
						"com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle");
				throw new StorefrontOrderAPIException(rb.getString("CMGT_E_INVALID_NEXT_ORDER_STATE"));
			}
			setShippedQuantity(new Long(0L));
			setLineState(action);
			// flag line as dirty
			setDirty(true);
			// => roll up order state from line states (if required)
			Long lOrderResultStatus = storefrontOrderStateMachine.getResultStateForOrder(lOrderStatus, action);
			if(lOrderResultStatus != null && lOrderResultStatus.equals(
					IStorefrontOrderStateMachineConstants.ROLLUP_PLACE_HOLDER_ORDER_STATE))  {
				((StorefrontOrder)order).rollupOrderStateFromLineStates();
			}
		}
		catch (Exception e) {
			throw new StorefrontOrderAPIException(e);
		}		
	}

	/**
	 * Same sequence as resetToInProcessTransient, but with the admin cancel action. Shipped
	 * quantity is also zeroed.
	 */
	public void cancelTransient() throws StorefrontOrderAPIException
	{
		try {
			IStorefrontOrder order = (IStorefrontOrder)list;

			Long lOrderStatus = order.getOrderStatus();
			Long action = IStorefrontOrderStateMachineConstants.ADMIN_CANCEL_LINE_ACTION;

			IStorefrontOrderStateMachine storefrontOrderStateMachine = 
				StorefrontAPI.getFactory().getStorefrontOrderStateMachine();
			
			// check if action is legal
			if (!storefrontOrderStateMachine.isValidActionOnLine(lOrderStatus, getLineStatus(), action)) {
				ResourceBundle rb = SelnoliaI18N.getBundle(
						"com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle");
				throw new StorefrontOrderAPIException(rb.getString("CMGT_E_INVALID_NEXT_ORDER_STATE"));
			}
			setShippedQuantity(new Long(0L));
			setLineState(action);
			// flag line as dirty
			setDirty(true);
			// => roll up order state from line states (if required)
			Long lOrderResultStatus = storefrontOrderStateMachine.getResultStateForOrder(lOrderStatus, action);
			if(lOrderResultStatus != null && lOrderResultStatus.equals
					(IStorefrontOrderStateMachineConstants.ROLLUP_PLACE_HOLDER_ORDER_STATE))  {
				((StorefrontOrder)order).rollupOrderStateFromLineStates();
			}
		}
		catch (Exception e) {
			throw new StorefrontOrderAPIException(e);
		}
	}

	/**
	 * Chooses the action by comparing the shipped quantity with the requested one. Null does
	 * nothing, and 0 delegates to resetToInProcessTransient. An equal amount means a full ship,
	 * and a smaller one a partial ship. For example, requested 10 and shipQty 4 give a partial
	 * ship.
	 */
	public void shipLineTransient(Long shipQty) throws StorefrontOrderAPIException
	{
		try {
			if (shipQty == null) {
				return;
			}

			IStorefrontOrder order = (IStorefrontOrder)list;

			Long lOrderStatus = order.getOrderStatus();
			long shipQtyValue = shipQty.longValue();
			long requestedQtyValue = lineItemBean.getQuantity().longValue();
			Long action = null;
			if (shipQtyValue == 0) { // no shipping
				resetToInProcessTransient();
				return;
			}
			else if (shipQtyValue == requestedQtyValue) {
				action = IStorefrontOrderStateMachineConstants.ADMIN_SHIP_LINE_ACTION;
			}
			else if (shipQtyValue < requestedQtyValue) {
				action = IStorefrontOrderStateMachineConstants.ADMIN_PARTIALLY_SHIP_LINE_ACTION;
			}

			IStorefrontOrderStateMachine storefrontOrderStateMachine = StorefrontAPI.getFactory().getStorefrontOrderStateMachine();

			// check if action is legal
			if (!storefrontOrderStateMachine.isValidActionOnLine(lOrderStatus, getLineStatus(), action)) {
				ResourceBundle rb = SelnoliaI18N.getBundle(
						"com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle");
				throw new StorefrontOrderAPIException(rb.getString("CMGT_E_INVALID_NEXT_ORDER_STATE"));
			}
			// Writing 4 of 10 gives a ratio of 0.4, so a product minor line with requested 5 gets
			// round(2.0) = 2 shipped.
			setShippedQuantity(shipQty);
			setLineState(action);
			// flag line as dirty
			setDirty(true);
			// => roll up order state from line states (if required)
			Long lOrderResultStatus = storefrontOrderStateMachine.getResultStateForOrder
				(lOrderStatus, action);
			if(lOrderResultStatus != null && lOrderResultStatus.equals
					(IStorefrontOrderStateMachineConstants.ROLLUP_PLACE_HOLDER_ORDER_STATE))  {
				((StorefrontOrder)order).rollupOrderStateFromLineStates();
			}
		}
		catch (Exception e) {
			throw new StorefrontOrderAPIException(e);
		}
	}

	// Returns true if order state and line state can accept a partiallyShip action
	public boolean isPartiallyShippable()
	{
		try {
			IStorefrontOrder order = (IStorefrontOrder)list;
			if (order == null)  return false;
			IStorefrontOrderStateMachine stateMachine = 
				StorefrontAPI.getFactory().getStorefrontOrderStateMachine();
			return stateMachine.isValidActionOnLine(order.getOrderStatus(), getLineStatus(), 
					IStorefrontOrderStateMachineConstants.ADMIN_PARTIALLY_SHIP_LINE_ACTION);
		}
		catch (Exception e) {
			// Failures are logged only at debug and reported as not shippable.
			log.debug(e.getMessage());
		}
		return false;
	}

	// Lines of an order that has not been placed are always Open
	public Long getLineStatus()
	{
		IStorefrontOrder order = (IStorefrontOrder)list;
		if (!order.isPlacedOrder()) return IStorefrontOrderStateMachineConstants.OPEN;	
		OrderLineItemBean orderLineItemBean = (OrderLineItemBean)lineItemBean;
		Long lineStatus = orderLineItemBean.getOrderLineStatus();
		return lineStatus;
	}
	
	/**
	 * Writes only for placed orders, since unplaced lines have no stored status and getLineStatus
	 * reports them as OPEN.
	 */
	void setLineStatus(Long lOrderStatus) throws StorefrontOrderAPIException
	{
		try {
			IStorefrontOrder order = (IStorefrontOrder)list;
	
			if (order != null && order.isPlacedOrder()) { 
				OrderLineItemBean orderLineItemBean = (OrderLineItemBean)lineItemBean;
				orderLineItemBean.setOrderLineStatus(lOrderStatus);
			}
		}
		catch (ICCException e) {
			throw new StorefrontOrderAPIException(e);
		}
	}
	
	/**
	 * Sets the given status directly on the bean of each line returned by getMinorLines, without
	 * asking the state machine about those lines. Each minor line must be a
	 * StorefrontOrderLineItem for the cast to succeed.
	 */
	void propagateStateToMinorLines(Long lLineResultStatus) throws StorefrontOrderAPIException
	{
		try {
			Vector vecMinorLines = getMinorLines();
			if (vecMinorLines != null) {
				int noMinors = vecMinorLines.size();
				for (int j = 0; j < noMinors; j++) {
					StorefrontOrderLineItem minorLine = (StorefrontOrderLineItem)vecMinorLines.get(j);
					OrderLineItemBean minorLineBean = (OrderLineItemBean) minorLine.getDataBean();					
					minorLineBean.setOrderLineStatus(lLineResultStatus);
				}
			}
		}
		catch (ICCException e) {
			throw new StorefrontOrderAPIException(e);
		}
	}

	/**
	 * Turns the absolute quantity into a ratio of shipped to requested, so that child lines ship
	 * the same share of their own requested amounts. Only product or external-product lines
	 * propagate. For other lines, or a null order, nothing is written.
	 */
	protected void setShippedQuantity(Long shippedQuantity) throws StorefrontOrderAPIException
	{
		try {
			IStorefrontOrder order = (IStorefrontOrder)list;
			
			if (order != null) {
				OrderLineItemBean orderLineItemBean = (OrderLineItemBean) lineItemBean;
				
				Long requestedQty = orderLineItemBean.getQuantity();
				
				float ratioRequestedToShipQty = shippedQuantity / (float) requestedQty.longValue();	
				
				// Update parents and all their children
				if (isProduct() || isExternalProduct()) {
					recursiveUpdateShippedQuantity(this , ratioRequestedToShipQty);		
				}
			}
		}
		catch (ICCException e) {
			throw new StorefrontOrderAPIException(e);
		}
	}
	
	/**
	 * Sets each line's shipped quantity to round(its requested quantity * ratio) and clears its
	 * serializable flag. It descends only into product or external-product minor lines, so other
	 * minor lines and everything below them are skipped. For example, ratio 0.5 on a child with
	 * requested 3 gives round(1.5) = 2.
	 */
	protected void recursiveUpdateShippedQuantity(StorefrontOrderLineItem parentLine , float ratio) throws ICCException
	{
		if ( parentLine != null) {
			OrderLineItemBean orderLineItemBean =(OrderLineItemBean) parentLine.getDataBean();
			long requestedQtyValue = orderLineItemBean.getQuantity().longValue();
			long newShipQty = Math.round(requestedQtyValue * ratio);	
			orderLineItemBean.setQuantityShipped(new Long(newShipQty));
			orderLineItemBean.setSerializableFlag(Boolean.FALSE);
			
			Vector minorLines = parentLine.getMinorLines();
			if (minorLines != null) {
				int noMinorLines = minorLines.size();
				for (int i=0; i<noMinorLines; i++) {
					StorefrontOrderLineItem minorLine = (StorefrontOrderLineItem)minorLines.get(i);
					if (minorLine.isProduct() || minorLine.isExternalProduct()) {
						// Update line 
						recursiveUpdateShippedQuantity(minorLine,ratio);							
					}
				}
			}	
		}
	}
	
	/**
	 * Asks the state machine for the line status that follows from the action, given the current
	 * order and line status. A null answer leaves this line and its minor lines untouched.
	 */
	protected void setLineState(Long action) throws StorefrontOrderAPIException
	{
		IStorefrontOrder order = (IStorefrontOrder)list;
		
		if (order != null) {
			IStorefrontOrderStateMachine stateMc = StorefrontAPI.getFactory().getStorefrontOrderStateMachine();

			Long lOrderStatus = order.getOrderStatus();

			Long lLineStatus = getLineStatus();
			
			Long lLineResultStatus = stateMc.getResultStateForLine(lOrderStatus, lLineStatus, action);
			if(lLineResultStatus != null) {
				//set line result status			
				setLineStatus(lLineResultStatus);
			
				// and propagate state to all minor lines
				propagateStateToMinorLines(lLineResultStatus);
			}
		}
	}
	
	/**
	 * Counts a line as newly added when its status is null or equals the start state for the
	 * order's current status. Any exception also counts as newly added.
	 */
	public boolean getIsNewlyAdded()
	{
		try {
			Long lineStatus = getLineStatus();
	
			if (null == lineStatus ||
					lineStatus.equals(StorefrontAPI.getFactory().getStorefrontOrderStateMachine().
							getStartStateForLine( ((IStorefrontOrder)list).getOrderStatus()) )){
				return true;
			}
			return false;
		}
		catch (Exception e) {
			return true;
		}
	}

	/**
	 * Configuration is validated unless the preference reads "false" (case-insensitive). New lines
	 * return the parent's verdict. Existing lines still run the parent's validation, so its side
	 * effects and exceptions still occur, but always report true.
	 */
	public boolean verifySKUValidity() throws InquiryListAPIException
	{
		boolean validateConfiguration = true;
		String validateConfigurationRule = LegacyPreferences
				.getProperty("BusinessRule.Quotes.enableConfigurationValidationDuringOrderPlacement");
		if (validateConfigurationRule != null			&& validateConfigurationRule.equalsIgnoreCase("false")) {
			validateConfiguration = false;
		}
		if (getIsNewlyAdded()) {
			/*
			 * we ask the supers to do validation to
			 * determine whether the SKU is current valid and if so if configuration
			 */
			 return super.verifySKUValidity(validateConfiguration);	
		} else {
			/*
			 * if this is an existing Line then we still call super
			 * but we return true
			 */
			super.verifySKUValidity(validateConfiguration);
		}		
		return true;
	}
	
	/*
	 * Return the supplier key of the order's first header.
	 */
	public Long getSelectedSupplier() throws InquiryListAPIException 
	{		
		IStorefrontOrder order = (IStorefrontOrder)list;
		return order.getFirstHeader().getSupplierKey();
	}
}
