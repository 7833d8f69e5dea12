/*
 * Displays one service contract and handles the few changes allowed on it. On a refresh, execute
 * first drops the contract held in the session. It then runs the inherited cart update, which this
 * class extends with state-machine input and price changes. Next it wraps the contract in a
 * presentation bean, applies header changes and fills prices. The bean is published under two
 * request attributes before forwarding to the page. Item operations inherited from the order
 * inquiry list controller are replaced by a method that always throws a localized error.
 */
package com.selnolia.reference.apps.serviceContracts.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.ILineItemPrice;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.commerce.InquiryListAddSKUInfo;
import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.apps.serviceContracts.IServiceContractFactory;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ServiceContractLineItemExtensionAuxContractPriceBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.orderMgmt.oil.controller.OrderInquiryListDisplayController;
import com.selnolia.reference.apps.serviceContracts.bean.ServiceContractPresentationBean;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContractDisplayController extends OrderInquiryListDisplayController {

    /**
     * Value of the Operation parameter. It is compared ignoring case, unlike the other operation
     * values in this class.
     */
    protected static final String REFRESH_CONTRACT = "RefreshContract";
    /**
     * Message type that triggers processHeader. It is compared case-sensitively.
     */
    protected static final String CHANGE_CONTRACT_HEADER = "ChangeContractHeader";
    /**
     * Operation value that sends a numeric input code and a history comment into the contract's
     * state machine. The request parameter names for both come from the two constants that follow.
     */
    protected static final String PERFORM_INPUT = "PerformInput";
    protected static final String INPUT_CODE = "InputCode";
    protected static final String HISTORY_COMMENT = "HistoryComment";

    /**
     * Source of the badInputCode, missingHistoryComment and unsupportedOperation messages thrown
     * by this controller.
     */
    protected ResourceBundle bundle = SelnoliaI18N
            .getBundle("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");

    private static final Logger log = LogManager.getLogger(ServiceContractDisplayController.class);

    /**
     * Do not show promotions for the contracts controller
     */
    public boolean getShowPromotions() {
        return false;
    }

    public void execute() throws ControllerException, ICCException, IOException {

        Long cartKey = getCartKey();
        String operation = request.getParameter("Operation");

        // On refresh, drop the contract held in the session so that it is
        // reloaded from the database.
        if (REFRESH_CONTRACT.equalsIgnoreCase(operation)) {
            // The cast requires getListFactory to return an IServiceContractFactory. Removal runs
            // before updateCart, so the load that follows does not find the session copy.
            IServiceContractFactory factory = (IServiceContractFactory) getListFactory();
            factory.removeServiceContractFromSession(cartKey);
        }

        IInquiryList updatedCart = updateCart(cartKey);

        // Read after updateCart and before the try block; the result is copied onto the
        // presentation bean below.
        Hashtable supersededSKUsFromAdd = getSupersededSKUs();

        try {

            // Wrap the IServiceContract with a presentation wrapper bean
            ServiceContractPresentationBean presBean = getServiceContractPresentationBean(updatedCart);

            String messageType = request.getMessageType();
            // Header changes are applied before prices are filled and before the bean is
            // published, so the page shows the updated header.
            if (CHANGE_CONTRACT_HEADER.equals(messageType)) {
                processHeader((IServiceContract) presBean.getInquiryList());
            }

            // need to fill each line item with prices after carting
            presBean.getInquiryList().fillCartWithPrices();
            presBean.setUpdate(isUpdate);
            presBean.setOperation(updateOperation);
            presBean.setAddSKUErrors(vBadSKUs);
            presBean.setSupersededSKUs(supersededSKUsFromAdd);

            // The same bean object is stored under two attribute names, so pages reading either
            // name see identical data.
            request.setAttribute("serviceContractPresentationBean", presBean);
            request.setAttribute("oilPBean", presBean);

            // Set attribute to bean with properties for correctly setting up view.
            User user = getContractOwner(presBean);
            setAdditionalPresentationAttributes(presBean, user);

            request.setAttribute("isWishlist", new Boolean(false));
            request.setAttribute("isDefaultShoppingCart", new Boolean(false));

            // Runs only after every request attribute above has been set.
            callJSP();

        }
        catch (Exception e) {
            // Any failure in the block, including from callJSP and from the casts, is rethrown
            // wrapped in ICCException.
            throw new ICCException(e);
        }
    }

    /**
     * Get the owner of this contract. The recovery controller overrides this
     * method.
     */
    protected User getContractOwner(ServiceContractPresentationBean presentationBean) throws ICCException {
        try {
            // The owner key comes from the contract's data bean. Any lookup failure is wrapped in
            // ICCException.
            return User.getInstance(presentationBean.getDataBean().getOwnedBy());
        }
        catch (Exception e) {
            throw new ICCException(e);
        }
    }

    protected IInquiryListFactory getListFactory() {
        // The same factory id that ServiceContractWorkspaceController uses for its factory and its
        // CartType search value.
        return CommerceAPI.getFactory(120);
    }

    protected ServiceContractPresentationBean getServiceContractPresentationBean(IInquiryList list)
            throws InquiryListAPIException {

        try {
            // Throws ClassCastException if the list is not an IServiceContract. An ICCException
            // from OMWrapper is rewrapped to fit the declared InquiryListAPIException.
            return (ServiceContractPresentationBean) OMWrapper
                    .getObject(ServiceContractPresentationBean.class, (IServiceContract) list);
        }
        catch (ICCException icce) {
            throw new InquiryListAPIException(icce);
        }
    }

    protected IInquiryList updateCart(IInquiryList list) throws CommerceException {
        // The parent's update runs first; the contract-specific operations below act on the list
        // it returns.
        IServiceContract contract = (IServiceContract) super.updateCart(list);
        String operation = request.getParameter("Operation");

        // Example: InputCode=3 and HistoryComment=approved call sendInputIntoStateMachine(3,
        // "approved"). InputCode=abc, or a missing InputCode, fails parsing and throws
        // badInputCode formatted with {abc, Operation, PerformInput}. A comment that is blank
        // after trimming is rejected before any input is sent.
        if (PERFORM_INPUT.equals(operation)) {
            String inputCodeString = request.getParameter(INPUT_CODE);
            Integer inputCode = null;
            try {
                inputCode = new Integer(inputCodeString);
            }
            catch (NumberFormatException nfe) {
                MessageFormat mf = new MessageFormat(bundle.getString("badInputCode"));
                Object[] params = { inputCodeString, "Operation", operation };
                String errorString = mf.format(params);
                throw new ServiceContractAPIException(errorString, nfe);
            }
            String historyComment = request.getParameter(HISTORY_COMMENT);
            if (historyComment == null || historyComment.trim().length() == 0) {
                throw new ServiceContractAPIException(bundle.getString("missingHistoryComment"));
            }
            contract.sendInputIntoStateMachine(inputCode, historyComment);
        }

        // Matched case-sensitively. Its price list is built from the request by
        // buildListOfPriceUpdateObjects.
        if ("ChangePrice".equals(operation)) {
            List updatedPrices = buildListOfPriceUpdateObjects();
            contract.changeContractPrices(updatedPrices, true);
        }

        return contract;
    }

    /**
     * Builds one ILineItemPrice per non-empty parameter named Price<lineKey>, in the request's
     * parameter enumeration order. Example: Price1234=19.99 gives line key 1234 and price 19.99,
     * plus the aux prices read for the "auxPrice" prefix and line key "1234". A non-numeric key or
     * price throws NumberFormatException, which is not caught here.
     */
    protected List buildListOfPriceUpdateObjects() throws CommerceException {
        ArrayList returnList = new ArrayList();
        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) {
            String param = (String) e.nextElement();
            if (param.startsWith("Price")) {
                // A parameter named exactly Price leaves an empty key, which fails in new Long if
                // a price was submitted.
                int substringIndex = "Price".length();
                // the rest of the parameter name is the line item key
                String szLineKey = param.substring(substringIndex);
                String szPrice = request.getParameter(param);

                // skip lines without a submitted price
                if (szPrice == null || szPrice.equals("")) {
                    continue;
                }
                try {
                    Long lLineKey = new Long(szLineKey);
                    BigDecimal lPrice = new BigDecimal(szPrice);
                    List auxPrices = getLineItemAuxPriceFromParams("auxPrice", szLineKey,
                            ServiceContractLineItemExtensionAuxContractPriceBean.class);
                    ILineItemPrice lineItemPrice = (ILineItemPrice) OMWrapper.getObject(ILineItemPrice.class, lLineKey,
                            lPrice, auxPrices);
                    returnList.add(lineItemPrice);
                }
                catch (ICCException icce) {
                    throw new CommerceException(icce);
                }
            }
        }
        return returnList;
    }

    /**
     * Sets the list name to the raw listName value and saves it. A save failure is rewrapped as
     * CommerceException.
     */
    public void editListDetails() throws CommerceException {
        String name = request.getParameter("listName");
        try {
            list.setName(name);
            list.save();
        }
        catch (InquiryListAPIException e) {
            throw new CommerceException(e);
        }
    }

    protected void addLineItems() throws CommerceException {
        // unsupported operation. User may not add items to a contract
        handleUnsupportedOperation();
    }

    /**
     * handleUnsupportedOperation always throws, so the return statement is never reached.
     */
    protected InquiryListAddSKUInfo addCoupon() throws CommerceException {
        // unsupported operation. User may not add items to a contract
        handleUnsupportedOperation();
        return null; // to make compiler happy.
    }

    protected void copyLineItems() throws CommerceException {
        // unsupported operation. User may not add items to a contract
        handleUnsupportedOperation();
    }

    protected void moveLineItems() throws CommerceException {
        // unsupported operation. User may not add items to a contract
        handleUnsupportedOperation();
    }

    public void deleteLineItems() throws CommerceException {
        // unsupported operation. User may not add items to a contract
        handleUnsupportedOperation();
    }

    public void changeLineFields() throws CommerceException {
        // unsupported operation. User may not edit a contract
        handleUnsupportedOperation();
    }

    /**
     * The single place that raises the error for every blocked line-item operation above.
     */
    protected void handleUnsupportedOperation() throws ServiceContractAPIException {
        throw new ServiceContractAPIException(bundle.getString("unsupportedOperation"));
    }

}
