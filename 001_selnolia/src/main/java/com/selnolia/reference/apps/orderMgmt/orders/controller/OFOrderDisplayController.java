/*
 * Displays a single order fetched from the OF system rather than from a locally stored cart, and
 * derives discount records from that order's OLP entries. execute resolves a cart key, falling
 * back to -1 and keeping the request's OrderNumber in the session when that lookup fails. It can
 * drop the factory's session copy of the order, then builds an OrderPresentationBean and runs the
 * availability and line-address steps. Finally it fills prices and publishes the bean and view
 * flags as request attributes before rendering. getInquiryList and the Long overload of
 * getOrderPresentationBean both end in getOrderFromOF, which picks the order identifier from
 * request parameters.
 */
package com.selnolia.reference.apps.orderMgmt.orders.controller;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.orderMgmt.orders.bizAPI.OFOrderFactory;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.OrderOFDataBean;
import com.selnolia.bean.simple.OrderOLPDataBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OFOrderDisplayController extends OrderDisplayController {

    private static final Logger log = LogManager.getLogger(OFOrderDisplayController.class);

    /**
     * Ignores both the list key and the price flag: the list is always fetched from OF using the
     * current request's parameters, and an ICCException is rewrapped as a CommerceException.
     */
    @Override
    protected IInquiryList getInquiryList(Long lListKey, boolean bFillPrices)
    throws CommerceException {
        try {
            IInquiryList updatedCart = getOrderFromOF();
            return updatedCart;
        }
        catch (ICCException e1) {
            throw new CommerceException(e1);
        }
    }

    @Override
    public void execute() throws ControllerException, ICCException, IOException {

        Long cartKey = null;
        try {
            cartKey = getCartKey();
        }
        catch (Exception e) {
            // Dont need the cart key to get the data from OF. If this is the
            // error, we can ignore it. If there is a problem, there will be
            // some other method in the call stack that throws an exception.
            cartKey = new Long(-1);

            // The OrderNumber parameter is stored in the session only on this failure path; a null
            // parameter leaves any value already stored under that attribute unchanged.
            String orderNumber = request.getParameter("OrderNumber");
            if (orderNumber != null) {
                session.setAttribute("OF_ORDER_NUMBER", orderNumber);
            }
        }

        // RefreshOrder, in any letter case, removes the factory's session copy of the order for
        // this key before updateCart runs; after a failed key lookup that key is -1.
        String operation = request.getParameter("Operation");
        if (operation != null && operation.equalsIgnoreCase("RefreshOrder")) {

            IOrderFactory orderFactory = (IOrderFactory) getListFactory();
            orderFactory.removeOrderFromSession(cartKey);
        }

        IInquiryList updatedCart = updateCart(cartKey);

        try {
            boolean bShowPromos = getShowPromotions();
            OrderPresentationBean opBean = getOrderPresentationBean(updatedCart, bShowPromos);

            updatedCart.getDataBean();

            String messageType = request.getMessageType();
            // isCartType stays true when the session holds no current list type; otherwise it is
            // true only when the stored Integer equals 2.
            boolean isCartType = true;
            int type = 2;
            if (session.getAttribute("CommerceCurrentListType") != null) {
                isCartType = type == ((Integer) session.getAttribute("CommerceCurrentListType")).intValue();
            }

            // Availability is checked unless the preference is explicitly false, since a missing
            // preference defaults to true; the presentation bean's list is cast to IOrder, so it
            // must be an order.
            if (LegacyPreferences.getBoolean("C3_Orders.checkAvailabilityAllowed", true)) {
                processAvailability((IOrder) opBean.getInquiryList());
            }

            // Both line-address message types need line detail processed, but only
            // OrderLineAddrChange also publishes the first valid line-item header as oilh and
            // loads the ship-to address book.
            if (messageType.equals("OrderLineAddrChange")
                    || messageType.equals("OrderLineAddrDetail")) {
                processLineDetail(opBean);
            }

            if (messageType.equals("OrderLineAddrChange")) {
                IAccOILHeader header = opBean.getFirstValidHeader();
                request.setAttribute("oilh", header);
                setAddressBookForOrder(opBean, "ShipToAddresses",
                        "OrderLineItemIRdShipOrderAddress");
            }

            // Prices are filled only after availability and line-address processing have run on
            // the same list, and before the bean is published.
            opBean.getInquiryList().fillCartWithPrices();

            // Copies the controller's update flag, operation and bad SKU list onto the bean so the
            // page receives them together with the order.
            opBean.setUpdate(isUpdate);
            opBean.setOperation(updateOperation);
            opBean.setAddSKUErrors(vBadSKUs);

            // The same bean is exposed under both attribute names.
            request.setAttribute("orderPBean", opBean);
            request.setAttribute("oilPBean", opBean);

            User.getCurrentUser().canRequest("CSREntitlement");

            // Both view preferences are read for the user who owns the order, not for the current
            // user.
            String cartViewMode = UserPreferencesAPI
            .getUserPropertyMgr()
            .getUserPropertyValueAsString(
                    User.getInstance(opBean.getDataBean().getOwnedBy()), "cartView");
            String userCartMode = UserPreferencesAPI.getUserPropertyMgr()
            .getUserPropertyValueAsString(
                    User.getInstance(opBean.getDataBean().getOwnedBy()), "userCartMode");
            // A missing preference counts as the default: isSimpleView is true unless cartView is
            // exactly Complex_View, and isSingleCart is true unless userCartMode is exactly
            // Multiple_Cart.
            boolean isSimpleView = !"Complex_View".equals(cartViewMode);
            boolean isSingleCart = !"Multiple_Cart".equals(userCartMode);
            boolean isDefaultShoppingCart = false;
            boolean isWishlist = false;

            request.setAttribute("isSingleCart", new Boolean(isSingleCart));
            request.setAttribute("isSimpleView", new Boolean(isSimpleView));
            request.setAttribute("isDefaultShoppingCart", new Boolean(isDefaultShoppingCart));
            request.setAttribute("isWishlist", new Boolean(isWishlist));

            // Rendering happens last, after every request attribute is set; any exception in this
            // block, including one from the JSP call, surfaces as an ICCException.
            callJSP();

        }
        catch (Exception e) {
            throw new ICCException(e);
        }
    }

    /**
     * Returns the IOrder from the OF Data Base using Interop. Uses the Order
     * Header Key of the order if given, otherwise the Order Number.
     *
     * @return the IOrder retrieved from OF
     * @throws ICCException
     */
    protected IInquiryList getOrderFromOF() throws ICCException {

        // OrderHeaderKey wins when present. Without it, OrderNumber is used only if
        // OrderNumberPresent is not true. For example, OrderNumber=1001 alone gives identifier
        // 1001 with the number flag set, while OrderNumberPresent=true with no header key passes a
        // null identifier with the flag set.
        String orderIdentifier = request.getParameter("OrderHeaderKey");
        boolean bOrderNumber = false;

        String strOrderNumberPresent = request.getParameter("OrderNumberPresent");

        if (strOrderNumberPresent != null && strOrderNumberPresent.equalsIgnoreCase("true"))
            bOrderNumber = true;

        if (orderIdentifier == null) {

            if (!bOrderNumber) {
                String szOrderNumber = request.getParameter("OrderNumber");
                if (szOrderNumber != null) {
                    orderIdentifier = szOrderNumber;
                    bOrderNumber = true;
                }
            }
        }
        // The API factory is cast to OFOrderFactory, so the call fails with a ClassCastException
        // if a different order factory is configured.
        IOrderFactory fac = OrdersAPI.getFactory();
        return ((OFOrderFactory) fac).getOrderFromOF(orderIdentifier, bOrderNumber);

    }

    /**
     * Builds the bean through the object manager from the list cast to IOrder plus the promotions
     * flag; an ICCException becomes an InquiryListAPIException.
     */
    @Override
    protected OrderPresentationBean getOrderPresentationBean(IInquiryList list, boolean bFillPromos)
    throws InquiryListAPIException {

        try {
            return (OrderPresentationBean) OMWrapper.getObject(OrderPresentationBean.class,
                    (IOrder) list, new Boolean(bFillPromos));
        }
        catch (ICCException icce) {
            throw new InquiryListAPIException(icce);
        }
    }

    /**
     * Loads the order from OF with prices off and delegates to the list overload; any failure is
     * rethrown carrying only the original message.
     */
    @Override
    protected OrderPresentationBean getOrderPresentationBean(Long cartKey, boolean bFillPromos)
    throws InquiryListAPIException {

        try {
            IInquiryList order = getInquiryList(cartKey, false);

            return getOrderPresentationBean(order, bFillPromos);

        }
        catch (Exception ex) {
            throw new InquiryListAPIException(ex.getMessage());
        }
    }

    /**
     * Extracts a list of the discounts that have been applied to this order.
     *
     * This is done by examining the OLPs and pulling out the discounts (shipping
     * entries are skipped, uplifts count negative), then computing the order
     * discount amount and setting the discount applied flag.
     *
     * @return Vector of PricingActionRecord
     */
    public Vector getOrderDiscounts(OrderOFDataBean remoteOrder) {
        // Example: OLPs Shipping 5.00, Promo 10.00 and Uplift 3.00 give two records with amounts
        // 10.0 and -3.0, a cart total discount of 7.0 and a TRUE applied flag. An order with no
        // qualifying OLPs gives an empty vector, a zero total and FALSE.
        Vector discountVector = new Vector();
        double totalDiscount = 0.0;
        try {
            ListIterator iter = remoteOrder.getOrderOLPDataIterator();
            while (iter.hasNext()) {
                OrderOLPDataBean adjBean = (OrderOLPDataBean) iter.next();
                String category = adjBean.getOLPCategory();
                if (category != null && category.equalsIgnoreCase("Shipping"))
                    continue;
                String ruleName = adjBean.getOLPName();
                String ruleDescription = adjBean.getOLPReference();
                boolean isAbsolute = true;
                // Every record is marked absolute, with zero percent, key, type and quantity; a
                // null OLP amount lands in the catch block and clears all discounts.
                double absoluteDiscount = adjBean.getOLPAmount().doubleValue();
                if (category != null && category.equalsIgnoreCase("Uplift")) {
                    absoluteDiscount = absoluteDiscount * -1.;
                }
                totalDiscount += absoluteDiscount;
                int discountType = 0;
                long ruleKey = 0;
                long ruleType = 0;
                double percentDiscount = 0;
                boolean isCoupon = false;
                String errorString = "";
                String targetSKU = "";
                int quantity = 0;
                PricingActionRecord pricingDiscount = new PricingActionRecord(discountType,
                        ruleKey, ruleType, ruleName, ruleDescription, isCoupon, isAbsolute,
                        errorString, targetSKU, quantity, absoluteDiscount, percentDiscount);
                discountVector.add(pricingDiscount);
            }
            remoteOrder.setCartTotalDiscount(new BigDecimal(totalDiscount));
            // The flag is set to FALSE first so it reflects only this pass over the OLPs.
            remoteOrder.setDiscountAppliedFlag(Boolean.FALSE);
            if (discountVector.size() > 0) {
                remoteOrder.setDiscountAppliedFlag(Boolean.TRUE);
            }
            return discountVector;

        }
        catch (Exception e) {
            // On any failure the partial results are discarded and the order's discount total and
            // flag are reset, so callers get an empty vector rather than a partial list; a failure
            // while resetting is only logged.
            log.error("Error getting discounts", e);
            discountVector.clear();
            try {
                remoteOrder.setCartTotalDiscount(new BigDecimal(0.0));
                remoteOrder.setDiscountAppliedFlag(Boolean.FALSE);
            }
            catch (Exception ex) {
                log.error("Error clearing discounts", ex);
            }
        }
        return discountVector;
    }

}
