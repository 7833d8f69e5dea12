/*
 * Builds and sends storefront order notification mails: place-order and update mails to the
 * customer or the store admin, and a settlement-failure mail to the admin. Each sender resolves a
 * store key with getOrderStorefrontKey and fetches that store's header and footer text. It builds
 * a link to the order page from the current request and session. It then writes header, blank
 * line, link, blank line and footer into an in-memory stream in the configured charset and decodes
 * the result back into a string. The subject is a resource bundle pattern formatted with the order
 * number, and StoreFrontEmailNotificationAPI.sendMail delivers the mail.
 */
package com.selnolia.apps.hosting.orderMgmt.bizAPI;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.hosting.emailNotification.StoreFrontEmailNotificationAPI;
import com.selnolia.api.apps.hosting.orderMgmt.StorefrontOrderAPIException;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.appservices.payment.ICreditCardResponse;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.impl.http.HttpServletHelper;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * StorefrontOrderEmail - Helper class for sending order emails
 */

public class StorefrontOrderEmail {
    
    /**
     * Shared by all senders to log the exceptions they catch and do not rethrow.
     */
    private static final Logger log = LogManager.getLogger(StorefrontOrderEmail.class);

    /**
     * send a change order alert to the Customer
     * @param order
     */
    public static void sendChangeOrderMailToCustomer(StorefrontOrder order) {
        // A change-order alert reuses the update mail unchanged, so both share one header, footer
        // and subject key.
        sendOrderUpdateMailToCustomer(order);
    }
    
    /**
     * send an update order alert to the Customer
     * @param order
     */
    public static void sendOrderUpdateMailToCustomer(StorefrontOrder order) {
        // Any failure here, such as a missing header bean, bundle key, address or charset, is
        // logged at error level. The mail is then not sent and the caller is not told.
        try {
            // A StorefrontOrder holding some other bean type fails this cast with a
            // ClassCastException, which the catch below logs.
            OrderBean orderBean = (OrderBean) order.getDataBean();
            // For a resold order this is the supplier's key, so header, footer and sender address
            // are looked up under the supplier rather than the seller.
            Long storeKey = getOrderStorefrontKey(orderBean);
            String header = StoreFrontEmailNotificationAPI.getCustomerUpdateEmailHeader(storeKey);
            String footer = StoreFrontEmailNotificationAPI.getCustomerUpdateEmailFooter(storeKey);
            String linkForCustomer = getOrderDisplayLinkForCustomer(orderBean);
            ByteArrayOutputStream stream = getByteArrayOutputStream();
            OutputStreamWriter oswriter = getOutputStreamWriter(stream);
            // println adds the line separator, so the empty println calls leave a blank line
            // between header, link and footer.
            PrintWriter out = new PrintWriter(oswriter);
            out.println(header);
            out.println();
            out.println(linkForCustomer);
            out.println();
            out.println(footer);
            // The OutputStreamWriter buffers chars, and flushing pushes them into the stream.
            // Without it the decoded message could lose text.
            out.flush();
            String message = getFormattedMessage(stream);
            // The customer address comes from the first header bean, so the order must have at
            // least one.
            String toMail = orderBean.getOILHeaderBean(0).getEmailAddress();
            // The customer mail is sent from the resolved store's admin address.
            String fromMail = StoreFrontEmailNotificationAPI.getDistiAdminEmailAddress(storeKey);
            String ccMail = null;
            ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle");
            Object[] argList = new Object [] {orderBean.getOrderNumber()};
            // The exception is never thrown. It only carries the formatted text, with the order
            // number filling any {0} in the bundle pattern.
            StorefrontOrderAPIException ex = new StorefrontOrderAPIException(MessageFormat.format(rb.getString("CMGT_EMAIL_SUBJECT_ORDER_UPDATE_FOR_CUSTOMER"), argList));
            String subject = ex.getMessage();
            StoreFrontEmailNotificationAPI.sendMail(fromMail, toMail, ccMail, subject, message);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
        
    /**
     * send an update order alert to the Distributor
     * @param order
     */
    public static void sendOrderUpdateMailToAdmin(StorefrontOrder order) {
        // This cast runs outside any try block, so a wrong bean type throws to the caller, unlike
        // failures in the overload it calls.
        OrderBean orderBean = (OrderBean) order.getDataBean();
        sendOrderUpdateMailToAdmin(orderBean);
    }
    
    /**
     * send an update order alert to the Distributor
     * @param orderBean
     */
    public static void sendOrderUpdateMailToAdmin(OrderBean orderBean) {
        try {
            Long storeKey = getOrderStorefrontKey(orderBean);
            String header = StoreFrontEmailNotificationAPI.getDistiUpdateEmailHeader(storeKey);
            String footer = StoreFrontEmailNotificationAPI.getDistiUpdateEmailFooter(storeKey);
            String linkForAdmin = getOrderDisplayLinkForAdmin(orderBean);
            ByteArrayOutputStream stream = getByteArrayOutputStream();
            OutputStreamWriter oswriter = getOutputStreamWriter(stream);
            PrintWriter out = new PrintWriter(oswriter);
            out.println(header);
            out.println();
            out.println(linkForAdmin);
            out.println();
            out.println(footer);
            out.flush();
            String message = getFormattedMessage(stream);
            // Admin mails go from and to the same admin address of the resolved store, with no
            // copy address.
            String toMail = StoreFrontEmailNotificationAPI.getDistiAdminEmailAddress(storeKey);
            String fromMail = toMail;
            String ccMail = null;
            ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle");
            Object[] argList = new Object [] {orderBean.getOrderNumber()};
            StorefrontOrderAPIException ex = new StorefrontOrderAPIException(MessageFormat.format(rb.getString("CMGT_EMAIL_SUBJECT_ORDER_UPDATE_FOR_ADMIN"), argList));
            String subject = ex.getMessage();
            StoreFrontEmailNotificationAPI.sendMail(fromMail, toMail, ccMail, subject, message);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * send a place order alert to the Customer
     * @param order
     */
    public static void sendPlaceOrderMailToCustomer(StorefrontOrder order) {
        // The cast happens before the try block of the overload, so a ClassCastException reaches
        // the caller.
        OrderBean orderBean = (OrderBean) order.getDataBean();
        sendPlaceOrderMailToCustomer(orderBean);
    }
    
    /**
     * send a place order alert to the Customer
     * @param orderBean
     */
    public static void sendPlaceOrderMailToCustomer(OrderBean orderBean) {
        try {
            Long storeKey = getOrderStorefrontKey(orderBean);
            // Place-order mails use the order header and footer texts instead of the update ones.
            // The rest mirrors the update sender.
            String header = StoreFrontEmailNotificationAPI.getCustomerOrderEmailHeader(storeKey);
            String footer = StoreFrontEmailNotificationAPI.getCustomerOrderEmailFooter(storeKey);
            String linkForCustomer = getOrderDisplayLinkForCustomer(orderBean);
            ByteArrayOutputStream stream = getByteArrayOutputStream();
            OutputStreamWriter oswriter = getOutputStreamWriter(stream);
            PrintWriter out = new PrintWriter(oswriter);
            out.println(header);
            out.println();
            out.println(linkForCustomer);
            out.println();
            out.println(footer);
            out.flush();
            String message = getFormattedMessage(stream);
            String toMail = orderBean.getOILHeaderBean(0).getEmailAddress();
            String fromMail = StoreFrontEmailNotificationAPI.getDistiAdminEmailAddress(storeKey);
            String ccMail = null;
            ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle");
            Object[] argList = new Object [] {orderBean.getOrderNumber()};
            StorefrontOrderAPIException ex = new StorefrontOrderAPIException(MessageFormat.format(rb.getString("CMGT_EMAIL_SUBJECT_ORDER_PLACE_FOR_CUSTOMER"), argList));
            String subject = ex.getMessage();
            StoreFrontEmailNotificationAPI.sendMail(fromMail, toMail, ccMail, subject, message);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * send a place order alert to the Distributor
     * @param order
     */
    public static void sendPlaceOrderMailToAdmin(StorefrontOrder order) {
        // As with the other StorefrontOrder overloads, a bad cast here is not caught.
        OrderBean orderBean = (OrderBean) order.getDataBean();
        sendPlaceOrderMailToAdmin(orderBean);
    }
    
    /**
     * send a place order alert to the Distributor
     * @param orderBean
     */
    public static void sendPlaceOrderMailToAdmin(OrderBean orderBean) {
        try {
            Long storeKey = getOrderStorefrontKey(orderBean);
            // The admin place-order mail takes its header and footer from the order texts of the
            // resolved store.
            String header = StoreFrontEmailNotificationAPI.getDistiOrderEmailHeader(storeKey);
            String footer = StoreFrontEmailNotificationAPI.getDistiOrderEmailFooter(storeKey);
            String linkForAdmin = getOrderDisplayLinkForAdmin(orderBean);
            ByteArrayOutputStream stream = getByteArrayOutputStream();
            OutputStreamWriter oswriter = getOutputStreamWriter(stream);
            PrintWriter out = new PrintWriter(oswriter);
            out.println(header);
            out.println();
            out.println(linkForAdmin);
            out.println();
            out.println(footer);
            out.flush();
            String message = getFormattedMessage(stream);
            String toMail = StoreFrontEmailNotificationAPI.getDistiAdminEmailAddress(storeKey);
            String fromMail = toMail;
            String ccMail = null;
            ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle");
            Object[] argList = new Object [] {orderBean.getOrderNumber()};
            StorefrontOrderAPIException ex = new StorefrontOrderAPIException(MessageFormat.format(rb.getString("CMGT_EMAIL_SUBJECT_ORDER_PLACE_FOR_ADMIN"), argList));
            String subject = ex.getMessage();
            StoreFrontEmailNotificationAPI.sendMail(fromMail, toMail, ccMail, subject, message);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Mails the store admin when a payment settlement fails. The body comes from the
     * "EMailSettlementFailed" template rather than header and footer text. As in the other
     * senders, failures are logged at error level.
     */
    public static void sendSettlementFailureMailToAdmin(StorefrontOrder order, ICreditCardResponse result) {
        try {
            OrderBean orderBean = (OrderBean) order.getDataBean();
            Long storeKey = getOrderStorefrontKey(orderBean);
            String link = getOrderDisplayLinkForAdmin(orderBean);
            String address = StoreFrontEmailNotificationAPI.getDistiAdminEmailAddress(storeKey);
            ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle");
            // Here the subject is formatted through a MessageFormat instance. It gives the same
            // text the static format call would.
            MessageFormat mf = new MessageFormat (rb.getString("PAYMENT_SETTLEMENT_FAILED"));
            Object[] args = new Object [] {orderBean.getOrderNumber()};
            String subject = mf.format(args);
            // These three keys are what the EMailSettlementFailed template can read: the order
            // bean, the admin link and the card response.
            HashMap attributes = new HashMap();     
            attributes.put ("order", orderBean);
            attributes.put ("link", link);     
            attributes.put ("result", result);
            // The admin address is both sender and recipient, and no copy address is passed.
            OutOfBandMailHelper.sendMail (address, address, null, subject,  "EMailSettlementFailed", attributes);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }        
    }
    
    /**
     * Unlike the OrderBean paths, this overload only needs the data bean to be an
     * OrderInquiryListBean.
     */
    private static String getOrderDisplayLinkForAdmin(StorefrontOrder order) throws IOException, InquiryListAPIException, ICCException, ProfileMgrException {
        OrderInquiryListBean oilBean = (OrderInquiryListBean) order.getDataBean();
        return getOrderDisplayLinkForAdmin(oilBean);
    }

    private static String getOrderDisplayLinkForAdmin(OrderInquiryListBean orderBean) throws IOException, InquiryListAPIException, ICCException, ProfileMgrException {
        Long storeKey = getOrderStorefrontKey(orderBean);
        // The admin link uses the current request, the session's presentation locale and the
        // current storefront facade's id. It therefore needs a live request context. The app name
        // depends on the store's commerce category, and the query passes the shopping cart key.
        return HttpServletHelper.constructAppURL(SelnoliaAppEnv.getRequest(), SelnoliaAppEnv.getCurrentSession().getPresentationLocale(), StorefrontContext.getStorefrontContext().getCurrentFacade().getId(), getEntryPointForAdmin(), getAppNameForAdmin(storeKey), getOrderDisplayMessageForAdmin(), "ShoppingCartKey="+orderBean.getShoppingCartKey());
    }
    
    private static String getOrderDisplayLinkForCustomer(StorefrontOrder order) throws IOException, InquiryListAPIException, ICCException, ProfileMgrException {
        OrderInquiryListBean orderBean = (OrderInquiryListBean) order.getDataBean();
        return getOrderDisplayLinkForCustomer(orderBean);
    }
    
    private static String getOrderDisplayLinkForCustomer(OrderInquiryListBean orderBean) throws IOException, InquiryListAPIException, ICCException, ProfileMgrException {
        String storefrontURLName = getStorefrontURLName(orderBean.getStorefrontKey());
        Long supplierKey = orderBean.getOILHeaderBean(0).getSupplierKey();
        Long sellerKey = orderBean.getStorefrontKey();
        // This is the same seller/supplier test as in getOrderStorefrontKey. longValue() compares
        // the numbers, because != on two Long objects would compare references. Example:
        // storefront key 10 and supplier key 20 give the reseller link with app "direct", no entry
        // point and message "OrderDataDisplay". A supplier key that is null or 10 gives the
        // "storefrontd" link.
        if (supplierKey != null && sellerKey.longValue() != supplierKey.longValue()) {
            //seller is reselling on behalf of a supplier
            return HttpServletHelper.constructAppURL(SelnoliaAppEnv.getRequest(), SelnoliaAppEnv.getCurrentSession().getPresentationLocale(), storefrontURLName, null, getAppNameForSeller(orderBean.getStorefrontKey()), getOrderDisplayMessageSellerCustomer(), "ShoppingCartKey="+orderBean.getShoppingCartKey());            
        } else {
            return HttpServletHelper.constructAppURL(SelnoliaAppEnv.getRequest(), SelnoliaAppEnv.getCurrentSession().getPresentationLocale(), storefrontURLName, getEntryPointForCustomer(), getAppNameForCustomer(), getOrderDisplayMessageForCustomer(), "ShoppingCartKey="+orderBean.getShoppingCartKey());
        }
    }
    
    private static String getStorefrontURLName(Long sellerKey) {
        return null;
    }
    
    /**
     * Decodes the bytes with the same charset preference the writer used. If the two differed,
     * non-ASCII text would come out garbled. An unknown charset name is rethrown wrapped in
     * ICCException.
     */
    private static String getFormattedMessage(ByteArrayOutputStream stream) throws ICCException {
        String enc = LegacyPreferences.getProperty("I18N.General.charEncoding");
        String message;
        try {
           message = stream.toString(enc);
        } catch (UnsupportedEncodingException e) {
            throw new ICCException(e);
        }
        return message;
    }

    private static ByteArrayOutputStream getByteArrayOutputStream() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream ();
        return stream;
    }

    /**
     * The charset name comes from the I18N.General.charEncoding preference. An unsupported name
     * surfaces as ICCException, which the senders catch and log.
     */
    private static OutputStreamWriter getOutputStreamWriter(ByteArrayOutputStream stream) throws ICCException {
        OutputStreamWriter oswriter = null;
        String enc = LegacyPreferences.getProperty("I18N.General.charEncoding");
        try {
            oswriter = new OutputStreamWriter (stream, enc);
        } catch (UnsupportedEncodingException e) {
            throw new ICCException(e);
        }
        return oswriter;
    }
    
    /**
     * Customer links use "storefrontd" as both entry point and app name.
     */
    private static String getEntryPointForCustomer() {
        return "storefrontd";
    }

    private static String getEntryPointForAdmin() {
        return null;
    }
    
    private static String getAppNameForCustomer() {
        return "storefrontd";
    }

    /**
     * Looks up the store as a lightweight partner and maps its commerce category: 1 gives
     * "partnerMkt", 2 gives "direct", and any other value returns null.
     */
    private static String getAppNameForAdmin(Long sellerKey) throws ProfileMgrException, ICCException {
        String retval = null;
        
        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
        IRdLightWeightPartner storefront = iPartnerMgrAPI.getLightWeightPartner(sellerKey, false);
        //== Find the storefront type and direct the call to either merchanting or marketing.
        Long commerceCategory = storefront.getCommerceCategory();
        // Unboxing throws NullPointerException if the partner has no commerce category.
        int iCommerceCategory = commerceCategory.intValue();
        if (iCommerceCategory == 1) {
            retval = "partnerMkt";
        } else if (iCommerceCategory == 2) {
            retval = "direct";
        }
        
        return retval;
    }
    
    /**
     * The key is ignored and the result is "direct" for every seller.
     */
    private static String getAppNameForSeller(Long sellerKey) throws ProfileMgrException, ICCException {
        return "direct";
    }

    /**
     * Customer and admin links open the same display message, and only reseller links use a
     * different one.
     */
    private static String getOrderDisplayMessageForCustomer() {
        return "StorefrontPlacedOrderDisplayData";
    }
    
    private static String getOrderDisplayMessageSellerCustomer() {
        return "OrderDataDisplay";
    }

    private static String getOrderDisplayMessageForAdmin() {
        return "StorefrontPlacedOrderDisplayData";
    }

    /**
     * Picks the store key that the mail settings are looked up under: the supplier's key when the
     * first header bean names a different supplier, otherwise the storefront's own. Example:
     * storefront 10 and supplier 20 give 20, while a supplier of null or 10 gives 10. The first
     * header bean must exist, and the storefront key must be non-null whenever a supplier key is
     * set.
     */
    public static Long getOrderStorefrontKey(OrderInquiryListBean orderBean) {
        Long sellerKey  = orderBean.getStorefrontKey();
        Long supplierKey = orderBean.getOILHeaderBean(0).getSupplierKey();
        if (supplierKey != null && sellerKey.longValue() != supplierKey.longValue()) {
            return supplierKey;
        } else {
            return sellerKey;
        }
    }
    
}
