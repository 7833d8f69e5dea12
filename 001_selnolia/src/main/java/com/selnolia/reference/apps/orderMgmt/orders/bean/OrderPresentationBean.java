package com.selnolia.reference.apps.orderMgmt.orders.bean;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItem;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItemPresentation;
import com.selnolia.api.apps.orderMgmt.orders.IOrderPresentation;
import com.selnolia.api.apps.orderMgmt.orders.IOrderStateMachine;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IAccOrder;
import com.selnolia.bean.simple.IAccOrderLineItem;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;

import java.math.BigDecimal;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Order Presentation Bean
 *
 * Presentation Bean to wrap both an IAccOrder and a list of
 * IAccOrderLineItemPresentation.
 */
public class OrderPresentationBean extends OrderInquiryListPresentationBean implements IOrderPresentation {

	private static final Logger log = LogManager.getLogger(OrderPresentationBean.class);

	/**
	 * This is the same IOrder passed to the superclass, kept under the IOrder type for order-only
	 * calls such as holds and returns.
	 */
	protected IOrder oBizAPI = null;

	/**
	 * This caches getSuppressATPInformation. Null means not yet computed. Once set, it is never
	 * recomputed for this bean.
	 */
	protected Boolean suppressATPInfo = null;

	public OrderPresentationBean(IOrder temp)
	    throws InquiryListAPIException {
		this(temp,false);
	}//end constructor

	public OrderPresentationBean(IOrder temp,Boolean bFillPromotions)
	    throws InquiryListAPIException {
		// The Boolean is unboxed here, so a null bFillPromotions throws NullPointerException.
		this(temp,bFillPromotions.booleanValue());
	}//end constructor

	public OrderPresentationBean(IOrder temp, boolean bFillPromotions)
	    throws InquiryListAPIException {
		super(temp, bFillPromotions);
		oBizAPI = temp;
	}//end constructor

	@Override
    public LineItemPresentationBean createLineItemPresentationBean(IInquiryListLineItem li) {

		try {

			// When OMWrapper fails, the stack trace is printed and null is returned in place of a
			// line bean, so callers of this factory must tolerate null.
			return (OrderLineItemPresentationBean)OMWrapper.getObject(OrderLineItemPresentationBean.class, this, (IOrderLineItem)li);

		}
		catch (ICCException icce) {

			icce.printStackTrace();

			return null;

		}
		
	}

	public IAccOrder getAccOrder() {

		return (IAccOrder)getDataBean();
		
	}

	public IRdOrder getRdOrder() {

		return (IRdOrder)getDataBean();
		
	}

	/**
	 * determine if the order has been ordered
	 *
	 * @return returns true if the cart status is <code>ICartStatusConstants.ORDERED</code>
	 */
	public boolean isOrdered() {

		Long status = getAccOrder().getCartStatusCode();

		if (status != null && status.equals(ICartStatusConstants.ORDERED)) {
			return true;
		}
		else {
			return false;
		}

	}

	/**
	 * determine if an order is on credit hold
	 *
	 * @return true if the order is on credit hold
	 */
	 public boolean isOnCreditHold() {

		 return oBizAPI.isOnCreditHold();

	}

	/**
	 * determine if an order can be placed on hold.
	 *
	 * @return true if an order can be placed on hold
	 */
	public boolean canPlaceOnHold() {

		return oBizAPI.canPlaceOnHold();

	}

	/**
	 * determine if an order can be released from Hold.
	 *
	 * @return true if an order can be released from hold
	 */
	public boolean canRemoveHold() {

		return oBizAPI.canRemoveHold();

	}
	/**
	 * determine if an order can be modified by the CSR.
	 *
	 * @return true if an order can be modified by the CSR
	 */
	public boolean isModifiableByCSR()
	    throws ICCException {

		return oBizAPI.isModifiableByCSR();

	}//isModifiableByCSR

	public boolean isModifiable()
	    throws ICCException {

		try {
			// checkModifiable reports "not modifiable" by throwing. That exception becomes false
			// and is logged only at debug level.
			oBizAPI.checkModifiable();
			return true;
		}
		catch (ICCException e) {
			log.debug(e.toString());
			return false;
		}

	}//isModifiable

	/**
	 * determine if an order can be deleted by the CSR.
	 *
	 * @return true if an order can be deleted by the CSR
	 */
	public boolean isDeletableByCSR()
	    throws ICCException {

		return oBizAPI.isDeletableByCSR();

	}//isDeletableByCSR

	public boolean isDeletable()
	    throws ICCException {

		return oBizAPI.isDeletable();

	}//isDeletable

	/**
	 * Determine if an an order includes an line(s) with a non-zero amount of
	 * gift cards payment method(s).
	 */
	public boolean getContainsNonZeroAmountGiftCardPaymentMethod()
		throws ICCException
	{
		return oBizAPI.containsNonZeroAmountGiftCardPaymentMethod();
	}

	/**
	 * determine if an order can be Returned.
	 *
	 * @return true if an order is returnable
	 */
    public boolean isReturnable()
	    throws ICCException
    {
		return oBizAPI.isReturnable();
	}//isReturnable

	/**
	 * anythingShipped.
	 * Pass-thru to the IOrder object.
	 *
	 * @return true if anything is shipped
	 */
	public boolean anythingShipped() {
		return oBizAPI.anythingShipped();
	}//anythingShipped

	/****************** override InquiryListPresentationBean/OrderPresentationBean methods ********************/

	@Override
    public BigDecimal getTotalShipping()
	    throws ICCException {

		// A dirty list has its totals recomputed by the superclass. Otherwise the shipping charges
		// stored on the order are returned as-is, unrounded, unlike getTotalShippingCharge.
		if(iList.isDirty()) {
			return super.getTotalShipping();
		}//end if block

		IRdOrder order = (IRdOrder)iList.getDataBean();

		return order.getShippingCharges();

	}//getTotalShipping

	@Override
    public BigDecimal getTotalShippingCharge()
	    throws InquiryListAPIException {

		if(iList.isDirty()) {
			return super.getTotalShippingCharge();
		}//end if block

		IRdOrder order = (IRdOrder) iList.getDataBean();

		/*Apply rounding specified by the currency*/
	        return CommerceUtils.roundDecimalToExtPricePrecision(order.getShippingCharges());

	}//getTotalShippingCharge

	/**
	 *  Get the total amount charged for shipping at the cart level for this
	 *  order, prior to any discounts being applied.
	 */
	@Override
    public BigDecimal getTotalBasicShippingCharge()
	throws InquiryListAPIException {
		
		if(iList.isDirty()) {
			return super.getTotalBasicShippingCharge();
		}//end if block
		
		IRdOrder order = (IRdOrder) iList.getDataBean();

		// If the order has no shipping charges, the result is zero.
		BigDecimal basicShipCharge = new BigDecimal(0);

		BigDecimal adjustedShipCharge = order.getShippingCharges();

		if (adjustedShipCharge != null) {

			// A missing cart ship discount counts as zero.
			BigDecimal shipDiscounts = (order.getCartTotalShipDiscount() == null) ?
			    new BigDecimal(0) : order.getCartTotalShipDiscount();

			// For example, charges of 12.00 with a 2.00 cart discount give 10.00 before currency
			// rounding.
			basicShipCharge = adjustedShipCharge.subtract(shipDiscounts);

		}//end if block

		/*Apply rounding specified by the currency*/
		return CommerceUtils.roundDecimalToExtPricePrecision(basicShipCharge);

	}//getTotalBasicShippingCharge

	/**
	 * Method which returns an order line item presentation bean associated with the underlying
	 * IOrderLineItem entity bean.
	 *
	 */
	public IOrderLineItemPresentation getOrderLineItemPresentationBean(IOrderLineItem oli)
		throws ICCException {

		// A null line item yields null without an object manager lookup.
		if (oli == null) { return null; }

		OrderLineItemPresentationBean LIPBean =
		    (OrderLineItemPresentationBean)OMWrapper.getObject(OrderLineItemPresentationBean.class,this,oli);

		return LIPBean;

	}//getOrderLineItemPresentationBean

    /**
     * return true if order is in pending state
     * @return true if order is in pending state else false
     */
	public boolean inPendingState() {
	    IRdOrder iro = getRdOrder();
	    // The order is pending when the state machine accepts that input from this status.
	    Long currentState = iro.getOrderStatus();
	    IOrderStateMachine osm = OrdersAPI.getOrderStateMachine();
	    // 60 is the state machine input checked for the pending state
	    return osm.isValidInput(currentState,new Long(60L));
	}//inPendingState

	@Override
	public boolean getIsOwnerCustomerOfCurrentStorefront() {

		// This throws NullPointerException if the order data bean has no storefront key.
		return getDataBean().getStorefrontKey().equals(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());

	}

	/**
	* Returns true if the order contains any service contract eligible items, false otherwise.
	*
	* @return true if the order contains any service contract eligible items, false otherwise.
	*/
	public boolean getHasServiceContractibleItem()
		throws InquiryListAPIException {
		// Only major lines are checked. The loop returns at the first match, and an order with no
		// lines gives false.
		ListIterator iter = iList.getMajorLineItems();
		while (iter.hasNext()) {
			IInquiryListLineItem majorLine = (IInquiryListLineItem)iter.next();
			if (majorLine.hasServiceContractibleItem(true))
				return true;
		}
		return false;
	}

	/**
	* Returns true if any line item of the order has a service contract, false otherwise.
	*
	* @return true if any line item of the order has a service contract, false otherwise.
	*/
	public boolean getHasServiceContractCreated()
		throws InquiryListAPIException {
		// All lines are walked, and each must be an IOrderLineItem whose data bean is an
		// IAccOrderLineItem, or the casts fail.
		ListIterator iter = iList.getAllLineItems();
		while (iter.hasNext()) {
			IOrderLineItem lineItem = (IOrderLineItem)iter.next();
			IAccOrderLineItem olib = (IAccOrderLineItem)lineItem.getDataBean();
			if (olib.getServiceContractKey() != null)
				return true;
		}
		return false;
	}

	/**
	 * Determine if ATP information (e.g. "estimated ship" information) should be suppressed
	 * by comparing the supplier of the order's first valid header with the current storefront.
	 * If the supplier is a different storefront, ATP display is suppressed.
	 */
	@Override
	public boolean getSuppressATPInformation()
	    throws ICCException {

		// This is computed once per bean. Later changes to the current storefront are not
		// reflected.
		if(suppressATPInfo==null) {

			boolean suppress = false;

			// get the current (requestor) storefront key

			Long currentStorefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();

			// if the order's supplier is not the current storefront, suppress
			// showing ATP information

			IAccOILHeader header = oBizAPI.getFirstValidHeader();
			// With no valid header, suppress stays false, and that false is cached like any other
			// result.
			if (header != null) {
				// A null supplier key suppresses ATP info. A null current storefront key throws
				// NullPointerException.
				if (!currentStorefrontKey.equals(header.getSupplierKey())) {//supplier not the same
					suppress = true;
				}
			} else {
				log.error("getSuppressATPInformation received a null object back from getFirstValidHeader()");
			}//end else block

			suppressATPInfo = new Boolean(suppress);

		}//end if block

		return suppressATPInfo.booleanValue();

	}//getSuppressATPInformation

}//end OrderPresentationBean
