package com.selnolia.reference.apps.orderMgmt.orders.bean;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItem;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItemPresentation;
import com.selnolia.bean.simple.IRdOrderLineItem;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Line Item Presentation Bean
 *
 * Adds a number of methods to the <code>OrderInquiryListLineItemPresentationBean</code>
 * used to determine whether functionality should be viewable to a user
 */
public class OrderLineItemPresentationBean 
	extends OrderInquiryListLineItemPresentationBean 
	implements IOrderLineItemPresentation {

	private static final Logger log = LogManager.getLogger(OrderLineItemPresentationBean.class);

	public OrderLineItemPresentationBean(OrderPresentationBean cartBean, IOrderLineItem lineItem) {
		super(cartBean,lineItem);
	}//end constructor

    /**
     * Any failure while checking the line is logged with its stack trace and read as "not
     * modifiable by the CSR", so callers get false instead of an exception.
     */
    private boolean isModifiableByCSR() throws InquiryListAPIException {
	try {
	    return ((IOrderLineItem) lineItem).isModifiableByCSR();
	}//end try
	catch (Exception e) {
	    log.error(e.getMessage(),e);
	    return false;
	}//end catch
    }//isModifiableByCSR

    /**
     * Same rule as isModifiableByCSR: any exception from the line item is logged and returns
     * false.
     */
    public boolean isModifiable() throws InquiryListAPIException {
	try {
	    return ((IOrderLineItem) lineItem).isModifiable();
	}//end try
	catch (Exception e) {
	    log.error(e.getMessage(),e);
	    return false;
	}//end catch
    }//isModifiable

	/**
	 * determine if the order has been ordered
	 *
	 * @return returns true if the cart status is <code>ICartStatusConstants.ORDERED</code>
	 */
	public boolean isOrdered() {

		// The status comes from the parent order's data bean, not the line. A null status counts
		// as not ordered.
		Long status = cartBean.getDataBean().getCartStatusCode();

		if (status != null && status.equals(ICartStatusConstants.ORDERED)) {
			return true;
		}
		else {
			return false;
		}

	}

	public IRdOrderLineItem getRdOrderLineItem() {
		return (IRdOrderLineItem)getDataBean();
	}

	/**
	 * identify whether or not price is editable.
	 */
	@Override
    public boolean getIsPriceEditable() {
	    try {
			// The price is editable only when all of these hold: the user is enterprise, the line
			// is CSR-modifiable, the price is not included, the line is a product, external
			// product or coupon, and there is no pricing error. The checks short-circuit in this
			// order.
			if(					
				!CommerceUtils.isCurrentUserEnterprise() ||	
				!isModifiableByCSR() ||						
				getIsPriceIncluded() || 					
				(!isProduct() && !isExternalProduct() && !isCoupon()) ||	
				getIsPricingError()							
			) {
				return false;								
			}
			else {										
				return true;
			}
	    }//end try
	    catch (Exception e) {
		// Only the message is logged, without the stack trace. Any failure leaves the price
		// read-only.
		log.error(e.getMessage());
		return false;
	    }//end catch
    }//getIsPriceEditable

	/**
	 * returns whether or not the dirty flag is set.
	 *
	 * @return value of orderline dirty flag
	 */
	@Override
    public boolean getShowAvailabilityInfo() {

		// A null dirty flag counts as not dirty, so availability info shows only for lines
		// explicitly flagged dirty.
		Boolean isDirty = lineItem.getDataBean().getDirty();

		if (isDirty != null && isDirty.booleanValue() == true) {
			return true;
		}
		else {
			return false;
		}

	}

}//end OrderLineItemPresentationBean
