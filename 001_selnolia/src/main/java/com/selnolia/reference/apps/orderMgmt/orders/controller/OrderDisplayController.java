/*
 * Displays a single order: execute resolves the cart key from the request, applies request-driven
 * changes through updateCart, then builds an OrderPresentationBean, stores it in request
 * attributes and calls the JSP. updateCart adds order-specific operations, chosen by the Operation
 * parameter, on top of the superclass update. Hold and credit-hold changes go through the order
 * state machine, while ChangePriceQuantity collects per-line prices and quantities from request
 * parameters via getPriceQuantity and applies them with an optional whole-cart discount. The
 * request's message type decides which extra steps run, such as line detail, address book loading
 * and delivery date estimation.
 */
package com.selnolia.reference.apps.orderMgmt.orders.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.orderMgmt.orders.IOrderStateMachine;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderLineItemAuxOrderListPriceBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.orderMgmt.oil.controller.OrderInquiryListDisplayController;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderDisplayController extends OrderInquiryListDisplayController {
    private static final Logger log = LogManager.getLogger(OrderDisplayController.class);

    /**
     * Message type names compared against request.getMessageType(); OF_ORDER_DATA_DISPLAY is also
     * the local redirect target used by execute.
     */
    protected static final String ORDER_CHANGE_DATA_DISPLAY = "OrderChangeDataDisplay";
    protected static final String ORDER_LINE_ADDR_CHANGE = "OrderLineAddrChange";
    protected static final String ORDER_LINE_ADDR_DETAIL = "OrderLineAddrDetail";
    protected static final String ORDER_ADDR_CHANGE = "OrderAddrChange";
    protected static final String OF_ORDER_DATA_DISPLAY = "OFOrderDataDisplay";
    protected static final String OF_ORDER_CANCEL_DATA = "OFOrderCancelData";
    protected static final String ORDER_CHANGE_PREPARE = "OrderChangePrepare";

    /**
     * Promotions are offered only for the order change display: a null message type defers to the
     * superclass, any other type gives false, and any exception is logged and also gives false.
     */
    public boolean getShowPromotions() {
        try {
            String messageType = request.getMessageType();
            if (messageType != null && !messageType.equals(ORDER_CHANGE_DATA_DISPLAY)) {
                return false;
            }
            return super.getShowPromotions();
        } catch (Exception e) {
            log.error("Error in OrderDisplayController::getShowPromotions" + e.getMessage());
            return false;
        }
    }

    public void execute() throws ControllerException, ICCException, IOException {
        boolean orderOFIntegration = LegacyPreferences.getBoolean("SterlingFulfillment.OrderOFIntegration");
        // When the integration preference is on, the request is only redirected and none of the
        // local display work below runs.
        if (orderOFIntegration == true) {
            response.localRedirect(request, OF_ORDER_DATA_DISPLAY);
        } else {
            Long cartKey = getCartKey();

            // delete existing order if reload from backend is requested
            String operation = request.getParameter("Operation");
            if (operation != null) {
                if (operation.equalsIgnoreCase("RefreshOrder")) {
                    // The cast assumes getListFactory returns an order factory; subclasses that
                    // override getListFactory must keep that true.
                    IOrderFactory orderFactory = (IOrderFactory) getListFactory();
                    orderFactory.removeOrderFromSession(cartKey);
                }
            }

            IInquiryList updatedCart = updateCart(cartKey);
            Hashtable supersededSKUsFromAdd = getSupersededSKUs();

            try {
                boolean bShowPromos = getShowPromotions();
                OrderPresentationBean opBean = getOrderPresentationBean(updatedCart, bShowPromos);

                String messageType = request.getMessageType();
                request.setAttribute("CurrMessageType", messageType);

                // isCartType is computed but not used afterwards
                boolean isCartType = true;
                int type = 2;
                if (session.getAttribute("CommerceCurrentListType") != null)
                    isCartType = type == ((Integer) session.getAttribute("CommerceCurrentListType")).intValue();

                // Availability is checked by default; only an explicit false in the preference
                // skips it.
                if (LegacyPreferences.getBoolean("C3_Orders.checkAvailabilityAllowed", true)) {
                    processAvailability((IOrder) opBean.getInquiryList());
                }

                // messageType is dereferenced directly here, so this path expects the request to
                // carry a message type.
                if (messageType.equals(ORDER_LINE_ADDR_CHANGE) || messageType.equals(ORDER_LINE_ADDR_DETAIL))
                    processLineDetail(opBean);

                // Only the line address change view needs the first valid header and the ship-to
                // address book; the detail view gets line detail alone.
                if (messageType.equals(ORDER_LINE_ADDR_CHANGE)) {
                    IAccOILHeader header = opBean.getFirstValidHeader();
                    request.setAttribute("oilh", header);

                    // get the address book for the user from API and set it
                    // as an attribute in the request
                    setAddressBookForOrder(opBean, "ShipToAddresses", "OrderLineItemIRdShipOrderAddress");
                }

                // Prices are filled only after the optional availability and line processing, so
                // the bean exposes the current prices of whatever those steps left on the order.
                opBean.getInquiryList().fillCartWithPrices();
                opBean.setUpdate(isUpdate);
                opBean.setOperation(updateOperation);
                opBean.setAddSKUErrors(vBadSKUs);
                opBean.setSupersededSKUs(supersededSKUsFromAdd);

                // The same bean is stored under two names so both order pages and the shared cart
                // presentation logic can find it.
                request.setAttribute("orderPBean", opBean);
                request.setAttribute("oilPBean", opBean); // for use with the
                // cart
                // presentation logic
                User user = User.getInstance(opBean.getDataBean().getOwnedBy());
                setAdditionalPresentationAttributes(opBean, user);
                request.setAttribute("isWishlist", new Boolean(false));

                // Set the amount the user can pay
                setPaymentAmount(opBean);

                if (ORDER_CHANGE_PREPARE.equals(messageType)) {
                    processEstimatedDeliveryDate((IOrder) opBean.getInquiryList());
                }
                callJSP();
            } catch (Exception e) {
                throw new ICCException(e);
            }
        }
    }

    /**
     * Order lists come from the commerce factory with type 2; execute casts the result to
     * IOrderFactory.
     */
    protected IInquiryListFactory getListFactory() {
        return CommerceAPI.getFactory(2);
    }

    protected OrderPresentationBean getOrderPresentationBean(Long cartKey, boolean bFillPromos)
            throws InquiryListAPIException {
        // Loads the list for the key with false as the second argument, then delegates to the list
        // overload below.
        IInquiryList order = getListFactory().getInquiryList(cartKey, false);
        return getOrderPresentationBean(order, bFillPromos);
    }

    protected OrderPresentationBean getOrderPresentationBean(IInquiryList list, boolean bFillPromos)
            throws InquiryListAPIException {
        try {
            // Line items are verified before the bean is built; the list must be an IOrder because
            // of the cast in the wrapper call.
            list.verifyLineItems();
            return (OrderPresentationBean) OMWrapper.getObject(OrderPresentationBean.class, (IOrder) list, new Boolean(
                    bFillPromos));
        } catch (ICCException icce) {
            // The wrapper's ICCException is rethrown as InquiryListAPIException to match this
            // method's declared exception.
            throw new InquiryListAPIException(icce);
        }
    }

    /**
     * return the cart key from the ShoppingCartKey parameter, or looked up
     * from the OrderNumber parameter if no cart key is given.
     * 
     * @throws CommerceException
     *             if neither parameter is given or the key is not a number
     */
    public Long getCartKey() throws CommerceException {
        String szCartKey = request.getParameter("ShoppingCartKey");
        // ShoppingCartKey wins when both parameters are present; OrderNumber is consulted only
        // when the key is absent.
        if (szCartKey == null) {
            // try getting ordernumber
            String szOrderNumber = request.getParameter("OrderNumber");
            if (szOrderNumber == null) {
                throw new CommerceException(rb.getString("CMGT_E_INVALID_CART_KEY"));
            } else {
                try {
                    IOrderFactory fac = OrdersAPI.getFactory();
                    Long ck = fac.getCartKeyFromOrderNumber(szOrderNumber);
                    szCartKey = ck.toString();
                } catch (ICCException e) {
                    throw new CommerceException(e);
                }
            }
        }

        try {
            // For example, ShoppingCartKey "1005" returns 1005, while "abc" fails to parse and is
            // reported with the same invalid cart key message as a missing parameter.
            Long lListKey = new Long(szCartKey);
            return lListKey;
        } catch (NumberFormatException e) {
            throw new CommerceException(rb.getString("CMGT_E_INVALID_CART_KEY"));
        }
    }

    /**
     * update the order based on the values in the request see the superclass
     * for more details
     */
    protected IInquiryList updateCart(IInquiryList list) throws CommerceException {

        IOrder io = (IOrder) super.updateCart(list);
        IOrderStateMachine osm = OrdersAPI.getOrderStateMachine();
        IRdUser userBean = User.getCurrentUser().getUserBean();

        // Perform special operations on the order
        String operation = request.getParameter("Operation");
        // A missing or blank Operation leaves the order exactly as the superclass update returned
        // it.
        if (operation == null || operation.trim().length() == 0) {
            // Do nothing
            return io;
        }

        // Operation names match case-insensitively; each branch sends a fixed input code to the
        // state machine for the current user and turns a rejected input into CommerceException.
        if (operation.equalsIgnoreCase("ApproveCreditHold")) {
            try {
                osm.performInput(new Long(60L), io, userBean, null);
            } catch (InputFailedException e) {
                throw new CommerceException(e);
            }
        } else if (operation.equalsIgnoreCase("RejectCreditHold")) {
            try {
                osm.performInput(new Long(70L), io, userBean, null);
            } catch (InputFailedException e) {
                throw new CommerceException(e);
            }
        }

        // This chain is separate from the credit-hold chain above, but since Operation holds one
        // value at most one branch in either chain can match.
        if (operation.equalsIgnoreCase("PutOnHold")) {
            try {
                osm.performInput(new Long(270L), io, userBean, null);
            } catch (InputFailedException e) {
                throw new CommerceException(e);
            }
        } else if (operation.equalsIgnoreCase("RemoveHold")) {
            try {
                osm.performInput(new Long(290L), io, userBean, null);
            } catch (InputFailedException e) {
                throw new CommerceException(e);
            }
        } else if (operation.equalsIgnoreCase("ChangePriceQuantity")) {
            Vector vPriceKeys = new Vector();
            Vector vQuantityKeys = new Vector();
            Vector vQuantities = new Vector();
            Vector vPrices = new Vector();
            Vector vAuxPrices = new Vector();

            getPriceQuantity(vQuantityKeys, vPriceKeys, vQuantities, vPrices, vAuxPrices);

            // Price and quantity counts are taken separately because a request may carry a price
            // for a line without a quantity, or the reverse.
            int noPriceKeys = vPriceKeys.size();
            int noQuantKeys = vQuantityKeys.size();

            Long[] priceKeys = new Long[noPriceKeys];
            Long[] quantityKeys = new Long[noQuantKeys];
            Long[] quantities = new Long[noQuantKeys];
            BigDecimal[] listPrices = new BigDecimal[noPriceKeys];
            List[] auxListPrices = new List[noPriceKeys];

            // Keys and values stay paired by index, since getPriceQuantity adds each key and its
            // value in the same step.
            for (int i = 0; i < noQuantKeys; i++) {
                quantityKeys[i] = (Long) vQuantityKeys.get(i);
                quantities[i] = (Long) vQuantities.get(i);
            }

            for (int i = 0; i < noPriceKeys; i++) {
                priceKeys[i] = (Long) vPriceKeys.get(i);
                listPrices[i] = (BigDecimal) vPrices.get(i);
                auxListPrices[i] = (List) vAuxPrices.get(i);
            }

            BigDecimal existingDiscount = io.getCartTotalDiscount();
            BigDecimal paramDiscount = null;

            String szDiscount = request.getParameter("Discount");
            // The discount is applied only when an existing cart discount is present and the
            // rounded parameter differs from it; for example, an existing 5.00 and a parameter
            // "5.00" leave the order unchanged.
            if (szDiscount != null) {
                try {
                    paramDiscount = new BigDecimal(szDiscount);
                    // round it based on pricing precision
                    paramDiscount = CommerceUtils.roundDecimalToExtPricePrecision(paramDiscount);

                    if (existingDiscount != null && paramDiscount != null) {
                        if (!existingDiscount.equals(paramDiscount)) {
                            io.getDataInterface().setCartTotalDiscount(paramDiscount);
                        }
                    }
                } catch (Exception e) {
                    // ignore this
                    paramDiscount = existingDiscount;
                }
            }

            // Applies all collected quantity and price changes in one call, after any discount
            // update.
            io.changePriceQuantity(quantityKeys, priceKeys, quantities, listPrices, auxListPrices, true);
        }

        return io;
    }

    /**
     * helper method to collect the line item prices, auxiliary prices and
     * quantities from the request parameters into the given vectors
     * 
     * @throws InquiryListAPIException
     */
    protected void getPriceQuantity(Vector vQuantityKeys, Vector vPriceKeys, Vector vQuantities, Vector vPrices,
            Vector vAuxPrices) throws InquiryListAPIException {
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String param = (String) e.nextElement();
            if (param.startsWith("Price") || param.startsWith("Coupon")) {
                int substringIndex = 0;
                if (param.startsWith("Price"))
                    substringIndex = "Price".length();
                else
                    substringIndex = "Coupon".length();

                String szLineKey = param.substring(substringIndex);
                String szPrice = request.getParameter(param);

                // Empty price values are skipped entirely, so that line keeps its current price.
                if (szPrice != null && !szPrice.equals("")) {
                    try {
                        Long lLineKey = new Long(szLineKey);
                        BigDecimal lPrice = new BigDecimal(szPrice);

                        // Auxiliary prices are read for the same line key so vAuxPrices stays
                        // index-aligned with vPriceKeys and vPrices.
                        List auxPrices = getLineItemAuxPriceFromParams("auxPrice", szLineKey,
                                OrderLineItemAuxOrderListPriceBean.class);

                        vPriceKeys.add(lLineKey);
                        vPrices.add(lPrice);
                        vAuxPrices.add(auxPrices);
                    } catch (NumberFormatException ex) {
                    }
                }
            } else if (param.startsWith("Quantity")) {
                // For example, "Quantity42" with value "3" adds key 42 and quantity 3; a
                // non-numeric key or quantity is silently skipped.
                int substringIndex = "Quantity".length();
                String szLineKey = param.substring(substringIndex);
                String szQuantity = request.getParameter(param);
                try {
                    Long lLineKey = new Long(szLineKey);
                    Long lQuantity = new Long(szQuantity);
                    vQuantityKeys.add(lLineKey);
                    vQuantities.add(lQuantity);
                } catch (NumberFormatException ex) {
                }
            }
        }
    }
}
