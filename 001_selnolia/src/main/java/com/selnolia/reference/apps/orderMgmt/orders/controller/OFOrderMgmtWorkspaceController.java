/*
 * Builds the order-list workspace from orders held in the OF system. A search criterion bean is
 * filled from request parameters and the current user's scope, posted as a message to OF, and the
 * returned list is enriched and wrapped for presentation. restoreList drives this flow, calling
 * getCriterionBean, getOFOrderMaxResults and then setRequiredData on the reply. _partnerKeyMap
 * caches partner IDs by hosted partner key for the controller's lifetime, and restoreList fills
 * the current key's entry before setRequiredData reads it. setRequiredData also replaces a session
 * table that maps order numbers to the storefront partner ID of orders placed at another
 * storefront.
 */
package com.selnolia.reference.apps.orderMgmt.orders.controller;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.query.ICommerceQueryPartnerUserInfo;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.msgService.FormPostMsgService;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.msgService.MsgServiceFactory;
import com.selnolia.api.msgService.OFMsgServiceHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.orderMgmt.orders.bizAPI.OrdersUtils;
import com.selnolia.bean.simple.LightWeightOILHeaderBean;
import com.selnolia.bean.simple.LightWeightOrdersBean;
import com.selnolia.bean.simple.LightWeightOrdersListBean;
import com.selnolia.bean.simple.OrderSearchCriterionBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.orderMgmt.orders.bean.LightWeightOrdersListBeanPresentation;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OFOrderMgmtWorkspaceController extends OrderMgmtWorkspaceController {

    /**
     * Search field names matched against the CommerceQuery_SearchField parameter after its
     * CommerceQuery_ prefix is removed.
     */
    public static final String REFERENCE_NO = "OriginalContainerKey";
    public static final String PRODUCT_ID = "SKU";
    public static final String ORDER_NO = "OrderNumber";
    public static final String SUPPLIER = "SupplierName";
    public static final String PO_NO = "PONumber";
    public static final String CUST_EMAILID = "CustomerEmailID";

    /**
     * User-facing message carried by every CommerceException that restoreList throws.
     */
    public static final String OF_ORDER_LIST_ERROR = "We are experiencing technical difficulties, and cannot retrieve the list of your orders. Please check back soon, or call us for further details.";

    private static final Logger log = LogManager.getLogger(OFOrderMgmtWorkspaceController.class);

    /**
     * Session attribute key for the brokered-order table built by setRequiredData.
     */
    private static final String BROKERED_ORDER_TABLE = "BROKERED_ORDER_TABLE";

    /**
     * Cache from hosted partner key to partner ID, one per controller instance; keys and values
     * must be non-null because Hashtable throws on null.
     */
    protected Hashtable _partnerKeyMap;

    public OFOrderMgmtWorkspaceController() {
        super();
        _partnerKeyMap = new Hashtable();
    }

    @Override
    protected IDataList restoreList() throws CommerceException {
        try {
            OrderSearchCriterionBean osBean = getCriterionBean();
            // Non-enterprise users are limited to their own orders through their login.
            if (!CommerceUtils.isCurrentUserEnterprise()) {
                String userid = CommerceUtils.getCurrentUser().getUserLogin();
                osBean.setUserLogin(userid);
            }
            else { // Enterprise user by default will get back all the orders
                // for all users
                boolean showAll = false;

                // Enterprise scope comes from the cached partner and user info, or from a fresh
                // object supplied by the object manager when nothing is cached.
                ICommerceQueryPartnerUserInfo partnerUserInfo = CommerceUtils
                .retrieveCachedPartnerUserInfo();
                if (partnerUserInfo == null) {
                    partnerUserInfo = (ICommerceQueryPartnerUserInfo) OMWrapper
                    .getObject(ICommerceQueryPartnerUserInfo.class);
                }

                // ShowAll=true clears the partner, user and rep attributes on that object and
                // skips all narrowing, so only the enterprise code and result cap limit the
                // search.
                String showAllParam = request.getParameter("ShowAll");
                if (showAllParam != null && showAllParam.equals("true")) {
                    partnerUserInfo.resetPartnerAttributes();
                    partnerUserInfo.resetUserAttributes();
                    partnerUserInfo.resetRepAttributes();
                    showAll = true;
                }

                // Narrowing order: the login of the stored user key is set first, and a non-blank
                // user ID then overrides it; a single-partner search uses the first of the partner
                // keys.
                if (!showAll) {
                    Long userKey = partnerUserInfo.getUserKey();
                    if (userKey != null) {
                        User usr = OFUtil.getUser(userKey);
                        osBean.setUserLogin(usr.getUserLogin());
                    }

                    String userID = partnerUserInfo.getUserID();
                    if (userID != null && !userID.trim().equals("")) {
                        osBean.setUserLogin(userID);
                    }

                    if (partnerUserInfo.getIsCurrentSearchOnSinglePartnerKey()) {
                        Long[] partnerKeys = partnerUserInfo.getPartnerKeys();
                        Long partnerKey = partnerKeys[0];
                        String partnerID = OFUtil.getPartnerID(partnerKey);
                        osBean.setPartnerID(partnerID);
                    }
                }
            }

            // we also set the enterprise code in to the search criterion bean
            Long enterpriseKey = CommerceUtils.getCurrentHostedPartnerKey();
            // The partner ID is looked up once per hosted partner key and then served from
            // _partnerKeyMap; setRequiredData reads this same entry later.
            String partnerID = (String) _partnerKeyMap.get(enterpriseKey);

            if (partnerID == null) {
                partnerID = OFUtil.getPartnerID(enterpriseKey);
                _partnerKeyMap.put(enterpriseKey, partnerID);
            }
            osBean.setEnterpriseCode(partnerID);
            // Caps the number of orders OF returns, using the preference-driven value from
            // getOFOrderMaxResults.
            osBean.setNumResults(new Long(getOFOrderMaxResults()));

            // The search bean is now set up for posting the message to OF
            // to get the order list.
            LightWeightOrdersListBean listBean = null;

            // POST transport
            MsgContext msgContext = OFMsgServiceHelper.getInstance().getMsgContext(
                    OFUtil.OF_ORDERLIST_API, OFUtil.OF_ORDER_LIST_REQ_MSG_TYPE);

            // Endpoint URL and message category are read from preferences on each call.
            msgContext.setMsgURL(LegacyPreferences.getString("SterlingFulfillment.HTTP.URL"));

            msgContext.setMessageCategory(LegacyPreferences
                    .getString("SterlingFulfillment.FulfillmentMessageVersion"));

            MsgService msgService = MsgServiceFactory.getMsgService(msgContext);

            // A form-post transport sends the message under the InteropApiData parameter name;
            // other transports are used as the factory returns them.
            if (msgService instanceof FormPostMsgService) {
                ((FormPostMsgService) msgService).setParamNameForData("InteropApiData");
            }
            // log
            OrdersUtils.logInfo("Posting Order using message " + OFUtil.OF_ORDER_LIST_REQ_MSG_TYPE
                    + " to " + msgContext.getMsgURL());
            // The full criterion bean is logged only at the most verbose log level.
            if (OrdersUtils.logLevel() == Level.ALL) {
                OrdersUtils.logVerbose(osBean.toString());
            }

            // Post message
            listBean = (LightWeightOrdersListBean) msgService.service(osBean, msgContext);

            // Fill in order data that the OF order list does not carry.
            setRequiredData(listBean);

            // The enriched reply is wrapped in a presentation list created by the object manager,
            // which becomes the workspace's data list.
            IDataList orderedListsPresentation = (IDataList) OMWrapper.getObject(
                    LightWeightOrdersListBeanPresentation.class, listBean);
            return orderedListsPresentation;
        }
        catch (MsgServiceException mse) {
            // Transport failures and all other exceptions are both logged and rethrown with
            // OF_ORDER_LIST_ERROR and the original cause; they differ only in the log text.
            log.error("MsgServiceException occurred while trying to fetch order list from OF system",
                    mse);
            throw new CommerceException(OF_ORDER_LIST_ERROR, mse);
        }
        catch (Exception e) {
            log.error("Exception occurred while trying to fetch order list from OF system", e);
            throw new CommerceException(OF_ORDER_LIST_ERROR, e);
        }

    } // End method restoreList()

    protected void setRequiredData(LightWeightOrdersListBean listBean) throws ObjMgrException,
    ProfileMgrException {
        // iterate thru the list to set supplier name, partner name, contact name
        // and currency lookup code on each order
        User defaultTargetUser = null;
        Hashtable targetUserStore = new Hashtable();
        Hashtable BrokeredOrderTable = new Hashtable();
        // A new table is stored in the session before the loop and then filled in place, so each
        // call replaces the previous brokered-order entries and the session still holds entries
        // added before a later order fails.
        session.setAttribute(BROKERED_ORDER_TABLE, BrokeredOrderTable);
        Long enterpriseKey = CommerceUtils.getCurrentHostedPartnerKey();
        // Relies on restoreList having cached the current partner ID; if it is null, every order
        // with non-null route notes counts as brokered.
        String currentStorefrontPartnerID = (String) _partnerKeyMap.get(enterpriseKey);
        ListIterator itr = listBean.getIterator();
        while (itr.hasNext()) {
            LightWeightOrdersBean lwBean = (LightWeightOrdersBean) itr.next();
            try {
                // Prefixes the status of partially complete orders, so a status of Shipped becomes
                // Partially Shipped.
                lwBean.setOFOrderStatusString((lwBean.getIsPartialStatus().booleanValue() ? "Partially "
                        : "")
                        + lwBean.getOFOrderStatusString());
                Iterator iter = lwBean.getLightWeightOILHeaderIterator();
                while (iter.hasNext()) {
                    LightWeightOILHeaderBean oilHeaderBean = (LightWeightOILHeaderBean) iter.next();
                    Long suppKey = oilHeaderBean.getSupplierKey();
                    // OIL headers without a supplier key are given the hosted partner key before
                    // the supplier name lookup.
                    if (suppKey == null) {
                        suppKey = CommerceUtils.getCurrentHostedPartnerKey();
                        oilHeaderBean.setSupplierKey(suppKey);
                    }

                    String partnerName = OFUtil.getPartnerName(suppKey);
                    oilHeaderBean.setTempSupplierName(partnerName);
                }

                String OFEnterprisePartnerID = lwBean.getPartnerID();
                // The storefront ID compared is the order's route notes; a case-insensitive
                // mismatch with the current storefront maps the order number to that ID in the
                // brokered table.
                OFEnterprisePartnerID = lwBean.getRouteNotes();
                if (OFEnterprisePartnerID != null
                        && !OFEnterprisePartnerID.equalsIgnoreCase(currentStorefrontPartnerID)) {
                    log.info("Order " + lwBean.getOrderNumber() + " was placed at storefront "
                            + OFEnterprisePartnerID);
                    BrokeredOrderTable.put(lwBean.getOrderNumber(), OFEnterprisePartnerID);
                }

                // We must check if we need to retrieve the data from the
                // original system for some fields and if so what is the key
                if (lwBean.getPartnerName() == null || lwBean.getContactFirstName() == null
                        || lwBean.getContactLastName() == null) {
                    // Contact and partner data are filled when any of partner name, first name or
                    // last name is missing. They come from the order's own user login when it is
                    // non-blank, otherwise from the default target user, which is looked up once
                    // per call and reused for later orders.
                    try {
                        if (lwBean.getUserLogin() != null
                                && !lwBean.getUserLogin().trim().equals("")) {

                            User u = OFUtil.getUser(lwBean.getUserLogin());
                            lwBean.setTempContactLastName(u.getUserBean().getLastName());
                            lwBean.setTempContactFirstName(u.getUserBean().getFirstName());
                            lwBean.setTempPartnerName(u.getUserBean().getPartnerName());
                            lwBean.setOwnedBy(u.getUserBean().getOwnedBy());
                            lwBean.setTempContactPartnerKey(u.getUserBean().getPartnerKey());
                            lwBean.setStorefrontKey(u.getUserBean().getStorefrontKey());
                        }
                        else {
                            if (defaultTargetUser == null) {
                                String userId = CommerceUtils.getDefaultTargetUser();
                                defaultTargetUser = OFUtil.getUser(userId);
                            }
                            lwBean.setTempContactLastName(defaultTargetUser.getUserBean()
                                    .getLastName());
                            lwBean.setTempContactFirstName(defaultTargetUser.getUserBean()
                                    .getFirstName());
                            lwBean.setTempPartnerName(defaultTargetUser.getUserBean()
                                    .getPartnerName());
                            lwBean.setOwnedBy(defaultTargetUser.getUserBean().getOwnedBy());
                            lwBean.setTempContactPartnerKey(defaultTargetUser.getUserBean()
                                    .getPartnerKey());
                            lwBean.setStorefrontKey(defaultTargetUser.getUserBean()
                                    .getStorefrontKey());
                        }
                    }
                    catch (CommerceException e) {

                        // A CommerceException here skips only the contact fill-in; the currency
                        // lookup for this order still runs.
                        e.printStackTrace();
                    }
                }

                String currCodeStr = lwBean.getCurrencyCode();
                // A blank or missing currency code leaves the lookup code unset.
                if (currCodeStr != null && currCodeStr.trim().length() > 0) {
                    int currCode = AppsLookupHelper.getCodeForCurrency(currCodeStr);
                    lwBean.setCurrencyLookupCode(new Long(currCode));
                }

            }
            catch (DataServicesException dse) {
                // These failures end processing of the current order only and are logged at debug
                // level; its remaining steps are skipped and the loop moves on to the next order.
                log.debug("Exception " + dse + " while trying to set SupplierName for LWOrdersBean");
            }
            catch (ICCException iccEx) {
                log.debug("Exception " + iccEx
                        + " while trying to set currency lookup code for LWOrdersBean");
            }

        }// end while()
    } // end method setRequiredData

    protected OrderSearchCriterionBean getCriterionBean() throws ObjMgrException, CommerceException {

        // Without a CommerceQuery_SearchField parameter the bean is returned with no field
        // criterion.
        OrderSearchCriterionBean osBean = (OrderSearchCriterionBean) OMWrapper
        .getObjectByName("com.selnolia.bean.simple.OrderSearchCriterionBean");
        try {
            String searchFieldValue = request.getParameter("CommerceQuery_SearchFieldValue");
            String keyName = request.getParameter("CommerceQuery_SearchField");

            String searchFieldName = null;
            if (keyName == null) {
                return osBean;
            }
            // Strips the prefix, so CommerceQuery_PONumber with value PO-77 sets the PO number to
            // PO-77; a name shorter than the prefix throws, and the Throwable catch turns that
            // into a CommerceException.
            searchFieldName = keyName.substring("CommerceQuery_".length());

            if (searchFieldName != null) {
                searchFieldName = searchFieldName.trim();
            }
            if (searchFieldValue != null) {
                searchFieldValue = searchFieldValue.trim();
            }
            // A reference number is first treated as a cart key and mapped to its order number; if
            // that lookup fails, the raw value is used as the order number. Unrecognised field
            // names add no criterion.
            if (searchFieldName.equals(REFERENCE_NO)) {
                try {
                    // given a cart key get the
                    // OrderNo from data base
                    // using data services
                    String orderNo = this.getOrderNoFromCartKey(searchFieldValue);
                    osBean.setOrderNumber(orderNo);
                }
                catch (Exception e) {
                    // ignore this exception
                    // it is possible that the search fld value is not
                    // actually a cart key
                    // rather a order no
                    osBean.setOrderNumber(searchFieldValue);

                }
            }
            else if (searchFieldName.equals(SUPPLIER)) {
                osBean.setOrderSupplierName(searchFieldValue);
            }
            else if (searchFieldName.equals(ORDER_NO)) {
                osBean.setOrderNumber(searchFieldValue);
            }
            else if (searchFieldName.equals(PO_NO)) {
                osBean.setPONumber(searchFieldValue);
            }
            else if (searchFieldName.equals(PRODUCT_ID)) {
                osBean.setProductID(searchFieldValue);
            }
            else if (searchFieldName.equals(CUST_EMAILID)) {
                osBean.setEmailAddress(searchFieldValue);
            }
            return osBean;
        }
        catch (Throwable t) {
            // Any Throwable is rethrown as a CommerceException carrying only its message.
            throw new CommerceException(t.getMessage());
        }
    }

    protected String getOrderNoFromCartKey(String cartKey) throws ObjMgrException,
    DataServicesException {
        // Restores an order bean whose ShoppingCartKey equals the given value, with the data
        // context's access check disabled, and returns its order number; failures propagate to
        // getCriterionBean, which falls back to the raw value.
        IDsQuery query = QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, cartKey);
        DataContext dataContext = new DataContext();
        dataContext.disableAccessCheck();
        LightWeightOrdersBean orderBean = (LightWeightOrdersBean) OMWrapper
        .getObjectByName("com.selnolia.bean.simple.LightWeightOrdersBean");
        orderBean.restore(dataContext, query);
        return orderBean.getOrderNumber();
    }

    protected int getOFOrderMaxResults() {
        // Returns the preference's integer as is, including zero or negative values; a missing or
        // non-numeric value gives 75. For example, 200 gives 200 and abc gives 75.
        int OF_MAX_RECORD_COUNT = 75;
        String property = "BusinessRule.Quotes.OFOrderMaxRecordCount";
        String recordCountString = LegacyPreferences.getString(property);
        if (recordCountString != null) {
            try {
                Integer iRecordCount = new Integer(recordCountString);
                int recordCount = iRecordCount.intValue();
                return recordCount;
            }
            catch (NumberFormatException e) {
                return OF_MAX_RECORD_COUNT;
            }
        }
        return OF_MAX_RECORD_COUNT;

    }

}
