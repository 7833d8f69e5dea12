package com.selnolia.reference.apps.orderMgmt.orders.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIterator;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListFactory;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPI;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IAccOrderInquiryList;
import com.selnolia.bean.simple.IAccOrderInquiryListLineItem;
import com.selnolia.bean.simple.IDataUserXCartDefaults;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OILPaymentBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.SimpleController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* This class 
 * 1. receives the OIL key from request
 * 2. creates the order object from oil
 * 3. Calls the place method on the object
 */
public class  OrderPlaceController extends SimpleController {
   
    private static final Logger log =  LogManager.getLogger(OrderPlaceController.class);

	protected int sourceType = (-1);
    
    public void execute() throws ControllerException, ICCException, IOException {
		checkAnonymousUser();

		String szCartKey = request.getParameter("ShoppingCartKey");
		Long cartKey = new Long(szCartKey);
		doPlace(cartKey);
    }

	/** 
	 * Checks whether this is an anonymous user
	 * and throws an exception if so. 
	 */
	protected void checkAnonymousUser() throws ICCException {
		if (session.isAnonymous()) {
			// Cannot place Inquiry List for anonymous user
			ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
			throw new ICCException (rb.getString("CMGT_DC_INVALID_ACCESS"));
		}
	}

	/** 
	 * Returns the IOrderInquiryList object represented 
	 * by the cartKey.
	 */
	protected IOrderInquiryList getCart(Long cartKey)
			throws ICCException {
		IOrderInquiryListFactory fac = OrderInquiryListAPI.getFactory();
		IOrderInquiryList baseCart = fac.getOrderInquiryList(cartKey,false);
		return baseCart; 
	}

	protected void doPlace(Long cartKey) 
			throws ControllerException, ICCException, IOException {

		Vector opBeanList = new Vector();
		Vector failedOrders = new Vector();
		Vector additionalExceptions = new Vector();

        IOrderInquiryList baseCart = getCart(cartKey);

		// verify that baseCart has no headerless major lines
		if (!baseCart.ensureAllLinesBelongToAHeader()) {
			ResourceBundle OrdersBundle =
				SelnoliaI18N.getBundle(
					"com.selnolia.reference.apps.orderMgmt.orders.OrdersResourceBundle");
			throw new ICCException(
				OrdersBundle.getString("CMGT_ORDERS_MISSING_HEADERS_IN_CART"));
		}
		List failedCartKeys = new ArrayList();
		ICartDefaults iCartDefaults = (ICartDefaults) OMWrapper.getObject(ICartDefaults.class);
		IOrderInquiryListFactory factory = OrderInquiryListAPI.getFactory();
		if (factory == null) {
			throw new ICCException(" factory is null ");
		}

		Vector splitCartKeys = splitCart(baseCart);
		for (int i = 0; i < splitCartKeys.size(); i++) {
			Long nextKey = (Long)splitCartKeys.elementAt(i);
			try {			
				IOrder io = placeOrderOnThisObject(nextKey, cartKey);

				OrderPresentationBean opb = (OrderPresentationBean) OMWrapper.getObject(OrderPresentationBean.class, io);
				opBeanList.add(opb);

				Exception e = io.getExceptionForPresentation();
				if (e != null)
					additionalExceptions.add(e);
			} catch (Exception e) {
				log.info("Unable to place order on this object - " + nextKey);
				log.info("Exception = " + e);
				e.printStackTrace();
				failedOrders.add(e);
				failedCartKeys.add(nextKey);
			}
		}
		if (baseCart != null) {
			Long ownedBy = baseCart.getDataBean().getOwnedBy();
			String cartMode = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(baseCart.getOwnerUser(), "userCartMode");

			if ("Single_Cart".equals(cartMode)) {
				IDataUserXCartDefaults iDataUserXCartDefaults =  iCartDefaults.getDefaultCartInfo(ownedBy,ICommerceConstants.CART_CODE);						
				if (iDataUserXCartDefaults != null) {
					iCartDefaults.eraseDefaultCart(iDataUserXCartDefaults.getUserKey(), iDataUserXCartDefaults.getDefaultType());
				}
				// Keep only the failed lists of type 100
				for (int i=0;i< failedCartKeys.size();i++) {
					IInquiryList failedCart = ((IInquiryListFactory) factory).getInquiryList((Long) failedCartKeys.get(i),false);
					if(100 != failedCart.getInquiryListType()){
						failedCartKeys.remove(i);
						i--;
					}
				}	
				if (failedCartKeys.size() > 0) {
					moveFailedCartItems((IInquiryListFactory) factory, baseCart, failedCartKeys, iCartDefaults, ownedBy);
				}
			} //(user cart mode ==  single cart)
		}// (if base cart is not null)

		request.setAttribute("sourceType", new Long(sourceType).toString());
		request.setAttribute("orderPBeanList", opBeanList);
		request.setAttribute("failedOrdersList", failedOrders);
		request.setAttribute("additionalExceptions", additionalExceptions);
		request.setAttribute("OriginalContainerKey", cartKey.toString());
		callJSP();
	}

	protected void moveFailedCartItems(IInquiryListFactory inquiryListFactory, IInquiryList baseCart, List failedCartKeys, ICartDefaults iCartDefaults, Long ownedBy) throws ControllerException, ICCException, IOException {
		Long[] lineKeyArray = null;
		int majorLineItemsCount = 0;
		IInquiryList failedCart = null;
		IInquiryList newInquiryList = null;
		IInquiryList newCart = inquiryListFactory.createNewInquiryListTransient
		( null, baseCart.getDataBean().getCurrencyLookupCode()	, baseCart.getDataBean().getCustomerTypeCode(),
			CommerceUtils.getCurrentUserKey(),baseCart.getDataBean().getOwnedBy() );
		if (newCart != null) {
			newCart.save();
			Long newCartKey = newCart.getKey();
			for (int i=0;i< failedCartKeys.size();i++) {
				failedCart = inquiryListFactory.getInquiryList((Long) failedCartKeys.get(i),false);
				majorLineItemsCount = failedCart.getMajorLineItemCount();
				IInquiryListLineItemIterator inquiryListLineItemIterator = failedCart.getMajorLineItems();
				if(majorLineItemsCount >=0){
					lineKeyArray = new Long[majorLineItemsCount];
				}
					int counter = 0;
				while(inquiryListLineItemIterator.hasNext()){
					IInquiryListLineItem inquiryListLineItem =  (IInquiryListLineItem)inquiryListLineItemIterator.next();
					lineKeyArray[counter] = inquiryListLineItem.getDataBean().getLineKey();
					counter++;
				}
				newInquiryList = failedCart.moveLinesToList(newCartKey, lineKeyArray);
				newInquiryList.save();
				failedCart.delete();
				failedCart.save();
			}
			iCartDefaults.setAsDefaultCart(User.getInstance(ownedBy).getUserKey(),ICommerceConstants.CART_CODE, newCartKey);
			CommerceUtils.setCurrentList(newInquiryList);
		}
	}

	/** 
	 * Place order on this object
	 */
	protected IOrder placeOrderOnThisObject(Long cartKey, Long originalContainerKey) 
			throws InquiryListAPIException, ICCException {
		//create the orders API factory
		IOrderFactory fac = OrdersAPI.getFactory();
		
		//create new Order object.
		IOrder io = fac.createNewOrderObjFromOIL(cartKey);
	
		//Set the original container key for the order
		io.getAccOrder().setOriginalContainerKey(originalContainerKey);

		//populate oilPaymentBean's CVNumber, if any 
		IAccOILHeader header = io.getFirstHeader();
		
		Iterator oilPaymentIter =  header.getOILPaymentIterator();
		OILPaymentBean oilPaymentBean  = null;
		HashMap map = (HashMap)io.getCVNumberFromSession(header);
		if(map != null && map.size() > 0){
			while (oilPaymentIter.hasNext()) {
				oilPaymentBean = (OILPaymentBean)oilPaymentIter.next();
				if( 10 == oilPaymentBean.getPaymentType().intValue()){
					Object cvnNumber = map.get(header.getOILHeaderKey()+oilPaymentBean.getOrderPaymentNumber());
					if(cvnNumber != null) oilPaymentBean.setCVNumber(cvnNumber.toString());
				}
			}
		}

		// ensure that addresses retrieved in the orders API are valid
		io.restoreAllAddresses();	

		io.place();
		sourceType = 100;
		log.info("Placed order on Cart -  " + cartKey);
		return io;
	}

	/**
	 * Split a cart based on the suppliers. Returns a vector
	 * with the keys of the resulting carts.
	 */
	protected  Vector splitCart(IOrderInquiryList baseCart)
		throws InquiryListAPIException, ICCException {

		Vector newCartsList = new Vector();

		Long cartKey = baseCart.getDataBean().getShoppingCartKey();
		deleteInvalidHeaders(baseCart, true);
		int numH = baseCart.getNumHeaders();
		if (numH == 1) {
			// Single supplier
			newCartsList.addElement(cartKey);
			return newCartsList;
		}
		IOrderInquiryListFactory fac = OrderInquiryListAPI.getFactory();
		// refresh the cart
		baseCart = fac.getOrderInquiryList(cartKey,false);
		Iterator iter = ((OrderInquiryListBean)baseCart.getDataBean()).getOILHeaderIterator();
		while (iter.hasNext()) {
			OILHeaderBean oilh = (OILHeaderBean) iter.next();

			Long newCartKey = createNewCartWithSupplierLines(fac, baseCart, oilh);
			if (newCartKey != null){
				newCartsList.addElement(newCartKey);
			}
		}

		baseCart.delete();
		baseCart.save();

		return newCartsList;
	}

	/**
	 * Creates a cart with the lines belonging 
	 * to the supplier and returns its key, or null if there are no such lines
	 */
	protected Long createNewCartWithSupplierLines(IOrderInquiryListFactory fac, IOrderInquiryList baseCart, OILHeaderBean oilh) 
			throws InquiryListAPIException, ICCException {
	
		Long supplierKey = oilh.getSupplierKey();
		IInquiryListLineItemIterator iil = baseCart.getMajorLineItems();
		Vector lineKeys = new Vector();
		while (iil.hasNext()) {
			IOrderInquiryListLineItem o1 = (IOrderInquiryListLineItem)iil.next();
			IAccOrderInquiryListLineItem olib = (IAccOrderInquiryListLineItem)o1.getDataBean();

			Long sKey = olib.getSupplierKey();
			if (sKey.equals(supplierKey)) {
				lineKeys.addElement(olib.getLineKey());
			}
		}
		Long[] lineList = convertToArray(lineKeys);	
		int lineListLen = lineList.length;	
		if (lineListLen > 0)
			return createCartAndMoveLines(baseCart, oilh, lineList);
		return null;
	}
	
	/** 
	 * Create a new cart and move the lines 
	 * Returns the the key of the new cart
	 */
	protected  Long createCartAndMoveLines(IOrderInquiryList baseCart, IAccOILHeader oilh, Long[] lineList) 
			throws InquiryListAPIException, ICCException {

		IAccOrderInquiryList baseCartBean = (IAccOrderInquiryList)baseCart.getDataBean();

		String baseName = baseCartBean.getName();
		baseCart.getCurrencyCode();
		baseCart.getCustomerTypeCode();
		String newCartName = baseName + "-" + oilh.getSupplierName();
		
		IOrderInquiryList newCart  = (IOrderInquiryList)CommerceAPI.getFactory(100).createNewInquiryListTransient
			(newCartName, baseCart.getDataBean().getCurrencyLookupCode(), baseCart.getDataBean().getCustomerTypeCode(),
				CommerceUtils.getCurrentUserKey(),baseCart.getDataBean().getOwnedBy() );
//Create new header	in new cart using the old header info
		IAccOILHeader newH = newCart.getFirstHeader();	
		newCart.copyOneHeader(oilh, newH);
		
		IAccOrderInquiryList newCartBean = (IAccOrderInquiryList)newCart.getDataBean();
		Long newCartKey = newCartBean.getShoppingCartKey();
		newH.setShoppingCartKey(newCartKey);

// After creating new cart header and the cart, the lines are moved from base cart to
// new cart.
		baseCart.moveLinesToList(newCart, lineList);
//Since we have changed the header-key , so the header is also saved by 
// this save() method.
		newCart.save();
		
// Transfer the CV numbers kept in the session to the new header
		baseCart.setCVNumberInSession(newH, baseCart.getCVNumberFromSession(oilh));		
		return newCartKey;
	}

	/**
	 * Convert Vector of Longs  to Long[]
	 */
	protected  Long[] convertToArray(Vector s) {
		Long[] list = new Long[s.size()];
		for (int i = 0; i < s.size(); i++) {
			list[i] =  (Long)s.elementAt(i); 
		}
		return list;
	}

	/**
	 * Delete headers without lines
	 * @return An array of deleted headers
	 * @param list the order inquiry list
	 * @exception ICCException 
	 */
	public IAccOILHeader[] deleteInvalidHeaders(IOrderInquiryList list, boolean persist) throws ICCException {

		//Iterate through the headers and remove those
		//that have no orderable major lines.
		//Add all the deleted headers to a list and return them as an array.

		OrderInquiryListBean oBean = (OrderInquiryListBean)list.getDataBean();
		IDataBeanIterator iter = (IDataBeanIterator)oBean.getOILHeaderIterator();
		ArrayList deletedHeaders = new ArrayList();
		while (iter.hasNext()) {
			IAccOILHeader oilh = (IAccOILHeader)iter.next();
			if (!list.getMajorOrderableLines(oilh.getSupplierKey()).hasNext()) {
				deletedHeaders.add(oilh);
				iter.remove();
			}
		}
		if (deletedHeaders.size() > 0 && persist)
			list.save();
		return  (IAccOILHeader[])deletedHeaders.toArray(new IAccOILHeader[deletedHeaders.size()]);
	}

}
