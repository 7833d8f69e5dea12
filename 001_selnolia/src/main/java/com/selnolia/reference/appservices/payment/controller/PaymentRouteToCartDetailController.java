/*
 * Takes the OrderNumber request parameter and decides where the shopper goes next: a redirect to a
 * display controller, or this controller's own JSP. A missing or blank number raises an
 * ICCException with a localized message. When the OF integration preference is on, the shopper is
 * always redirected to OFOrderDataDisplay. Otherwise the number is resolved to a cart key, the
 * list is loaded as a stored order or else as a cart, and OrderDataDisplay or OILDataDisplay is
 * chosen from the list type and status. When no URL is chosen, including after an ICCException
 * during lookup, the cart key is stored on the request and the JSP is rendered.
 */
package com.selnolia.reference.appservices.payment.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IDataOILHeader;
import com.selnolia.bean.simple.IDataOrderInquiryList;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shoppers need to be able to enter order numbers and see the details. 
 * A new order is not created.
 * 
 * Route to detailed page based on cart status and cart type.
 */
public class PaymentRouteToCartDetailController extends ForwardController {
    
    @Override
    public void execute() throws ControllerException, ICCException, IOException {
        // This factory is used only as the fallback when the list cannot be loaded as a stored
        // order.
        IInquiryListFactory iInquiryListFactory = CommerceAPI.getFactory(100);

        IInquiryList cart = null;
        // Stays 0 unless a cart key is resolved, and is what the JSP receives when no redirect is
        // chosen.
        Long cartKey = DEFAULT_CART_KEY;

        User sessionUser = User.getCurrentUser();
        IPartnerMgrAPI iPartnerMgrAPI = 
            (IPartnerMgrAPI)OMWrapper.getObject(com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI.class);
        iPartnerMgrAPI.isEnterprisePartner(sessionUser.getPartnerKey());
        // The last cart header's supplier must equal this key for either detail page to be chosen.
        Long adminDomainKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
        String url = null;

        final String orderNumber = request.getParameter("OrderNumber");

        // Whitespace-only values count as empty, so a value of three spaces takes the error branch
        // below.
        if ((orderNumber != null) && (orderNumber.trim().length() != 0)) {
            try {
                //If a request comes in for an order that is rendered using OF then
                //redirect to the OFOrderDataDisplay controller.
                boolean orderOFIntegration = LegacyPreferences.getBoolean("SterlingFulfillment.OrderOFIntegration");
                if (orderOFIntegration) {
                    // The order number is passed unchanged as the OrderHeaderKey parameter, and
                    // cartKey keeps its default.
                    url = SelnoliaAppEnv.constructAppURL("*", "OFOrderDataDisplay", "OrderHeaderKey=" + orderNumber +
                                                                                     "&OrderNumberPresent=true&returnURL=javascript:history.go(-1);");
                } else {                
                    // getCartKeyFromOrderNumber will throw an exception if order numbers are not being used.
                    IOrderFactory fac = OrdersAPI.getFactory();
                    // If this throws ICCException, the outer catch leaves url null and the JSP
                    // receives cartKey 0.
                    cartKey = fac.getCartKeyFromOrderNumber(orderNumber);

                    try {
                        // first try and get a stored order object, since it might be an order
                        cart = fac.getInquiryListFromDB(cartKey, false);
                    } catch (Exception e) {
                        // it must be a cart, so get the cart again
                        log.info("Could not restore the cart " + cartKey + " as an order");
                        // Any exception from the order load, not only ICCException, falls back to
                        // loading the same key as a cart.
                        cart = iInquiryListFactory.getInquiryListFromDB(cartKey, false);
                    }

                    IDataOrderInquiryList listBean = (IDataOrderInquiryList)cart.getDataBean();
                    long listType = listBean.getCartType().longValue();
                    Long cartStatus = listBean.getCartStatusCode();
                        
                    // Only the final header from the iterator is kept; if there are no headers,
                    // header stays null and no URL is chosen.
                    Iterator iter = listBean.getOILHeaderIterator();
                    IDataOILHeader header = null;
                    while (iter.hasNext()) {
                        // if there are multiple suppliers assume its  the  last one
                        header = (IDataOILHeader)iter.next(); 
                    }

                    // A supplier mismatch, or any other combination of type and status, leaves url
                    // null, so the JSP renders with the resolved cartKey.
                    if ((header != null) && adminDomainKey.equals(header.getSupplierKey())) {
                        // List type 2 goes to OrderDataDisplay whatever its status; type 100 goes
                        // to OILDataDisplay only while the cart is OPEN.
                        if (listType == 2L) {
                            url = SelnoliaAppEnv.constructAppURL("*", "OrderDataDisplay", 
                                                                  "ShoppingCartKey=" + cartKey + "&returnURL=javascript:history.go(-1);");
                        } else if ((listType == 100L) && 
                                    ICartStatusConstants.OPEN.equals(cartStatus)) {
                            url = SelnoliaAppEnv.constructAppURL("*", "OILDataDisplay", 
                                                                  "ShoppingCartKey=" + cartKey + "&returnURL=javascript:history.go(-1);");
                        }
                    }
                }
            } catch (ICCException e) {
                // Lookup failures are logged at info level and end in the JSP path instead of
                // propagating.
                log.info("Exception occurred while evaluating cart (may be normal)", e);
                url = null;
            }
        } else {
            // Reached for null, empty or blank numbers; the raw value, possibly null, is the
            // single format argument.
            ResourceBundle rb = SelnoliaI18N.getBundle(BUNDLE_NAME);
            MessageFormat formatForInvalid = new MessageFormat(rb.getString("invalidOrderNumber"));
            Object[] args = { orderNumber };
            String errorMsg = formatForInvalid.format(args);
            
            throw new ICCException(errorMsg);
        }

        if (url != null) {
            // encodeURL may add the session id for clients without cookies before the redirect is
            // sent.
            final String encodedURL = response.encodeURL(url);
            response.sendRedirect(encodedURL);
        } else {
            // The JSP reads either the resolved key or the default 0 under the "cartKey" attribute
            // name.
            request.setAttribute(PAYMENT_CART_KEY, cartKey);
            callJSP();
        }
    }

    private static final Logger log = LogManager.getLogger(PaymentRouteToCartDetailController.class);

    private static final Long DEFAULT_CART_KEY = new Long(0L);

	private static final String BUNDLE_NAME = "com.selnolia.reference.appservices.payment.PaymentBundle";
    private static final String PAYMENT_CART_KEY = "cartKey";

}
