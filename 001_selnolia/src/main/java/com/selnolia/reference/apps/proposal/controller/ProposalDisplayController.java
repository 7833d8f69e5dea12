/*
 * Handles a proposal display request from start to finish. It finds the proposal key in the
 * request, creating a new proposal for a lead when none is active, and records that key as the
 * lead session's current proposal. It then applies the requested operation and builds a
 * ProposalPresentationBean, and the request ends in a JSP forward, a redirect to the quote display
 * or a redirect to the converted order. The fields isUpdate and updateOperation are set at the end
 * of the overriding updateCart, and execute then reads them to pick how the presentation bean is
 * built. Per-line markup, discount, flag and auxiliary price inputs are read from parameters named
 * after each line key.
 */
package com.selnolia.reference.apps.proposal.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.proposal.IProposal;
import com.selnolia.api.apps.proposal.ProposalAPIException;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.messageType.JSPObjectID;
import com.selnolia.api.messageType.MessageTypeObjectFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.proposal.bizAPI.Proposal;
import com.selnolia.apps.proposal.bizAPI.ProposalFactory;
import com.selnolia.bean.simple.IDataProposalLineItemExtensionAuxDiscountMarkupListPrice;
import com.selnolia.bean.simple.IDataProposalLineItemExtensionAuxMarkupListPrice;
import com.selnolia.bean.simple.ProposalBean;
import com.selnolia.bean.simple.ProposalLineItemExtensionAuxDiscountMarkupListPriceBean;
import com.selnolia.bean.simple.ProposalLineItemExtensionAuxMarkupListPriceBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaDispatcher;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.commerce.bean.ShoppingCartPresentationBean;
import com.selnolia.reference.apps.leadMgmt.bean.LeadSessionVariable;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;
import com.selnolia.reference.apps.orderMgmt.oil.controller.OrderInquiryListDisplayController;
import com.selnolia.reference.apps.proposal.bean.ProposalPresentationBean;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProposalDisplayController extends
                                       OrderInquiryListDisplayController {
    /**
     * Prefix of the per-line, per-price-type absolute/percent flag parameter; the full name is
     * prefix + lineKey + "_" + price type code, e.g. Auxabsper42_P1.
     */
    private final static String AUX_PRICE_ABSPER_PREFIX = "Auxabsper";

    /**
     * Prefix of the auxiliary markup delta parameter, named the same way as above, e.g.
     * AuxUplift42_P1.
     */
    private final static String AUX_PRICE_MARKUP_PREFIX = "AuxUplift";

    /**
     * Prefix of the auxiliary discount delta parameter, e.g. AuxDiscount42_P1.
     */
    private final static String AUX_PRICE_DISCOUNT_PREFIX = "AuxDiscount";

    /**
     * Default delta used when an auxiliary markup or discount parameter is present but is not a
     * number.
     */
    private final static BigDecimal ZERO = new BigDecimal(0);

    private final static Logger log =
                    LogManager.getLogger(ProposalDisplayController.class);

    /**
     * Loads the proposal through the proposal factory, passing fillPrices through unchanged, and
     * wraps any ICCException in a ProposalAPIException; the casts assume getListFactory returns a
     * ProposalFactory.
     */
    public ShoppingCart getCart(Long cartKey,
                                boolean fillPrices) throws ProposalAPIException {
        try {
            return (Proposal) ((ProposalFactory) getListFactory()).getInquiryList(cartKey,
                                                                                  fillPrices);
        } catch (ICCException e) {
            throw new ProposalAPIException(e);
        }
    }

    /**
     * ShoppingCartKey takes precedence; LeadKey is consulted only when ShoppingCartKey is absent.
     * If both are absent, parsing a null string throws NumberFormatException, which becomes the
     * invalid-cart-key CommerceException.
     */
    @Override
    public Long getCartKey() throws CommerceException {

        String szCartKey = request.getParameter("ShoppingCartKey");

        if (szCartKey == null) {
            String szLeadKey = request.getParameter("LeadKey");
            if (szLeadKey != null) {
                try {
                    // A non-numeric LeadKey ends in the same invalid-cart-key error as a bad
                    // ShoppingCartKey.
                    Long lLeadKey = new Long(szLeadKey);
                    Long lKey =
                        ((ProposalFactory) getListFactory()).getActiveProposalKeyForLead(lLeadKey);

                    if (lKey == null) {

                        log.warn("PROPOSALS: Proposal does not exist for Opportunity so creating a new Proposal.");

                        ResourceBundle CommerceBundle =
                            SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");

                        // The new proposal takes its name from the commerce bundle, belongs to the
                        // current user and their partner, and is tied to the lead, so the next
                        // lookup for this lead finds an active proposal.
                        IInquiryList newList =
                            ((ProposalFactory) getListFactory()).createNewInquiryList(CommerceBundle.getString("NewCartName"),
                                                                                      CommerceUtils.getCurrentUsersPartnerKey(),
                                                                                      CommerceUtils.getCurrentUserKey(),
                                                                                      lLeadKey);
                        // The key of the proposal just created is what the request goes on with.
                        lKey = newList.getDataBean().getShoppingCartKey();
                    }

                    return lKey;

                } catch (NumberFormatException e) {
                    throw new CommerceException(rb.getString("CMGT_E_INVALID_CART_KEY"));
                }
            }
        }

        try {

            // For example "123" yields 123, while "abc" or a missing value raises the
            // invalid-cart-key CommerceException.
            Long lListKey = new Long(szCartKey);


            return lListKey;
        } catch (NumberFormatException e) {
            throw new CommerceException(rb.getString("CMGT_E_INVALID_CART_KEY"));

        }
    }


    @Override
    protected IInquiryListFactory getListFactory() {
        // Every ProposalFactory cast in this class relies on this factory being a ProposalFactory.
        return CommerceAPI.getFactory(11);
    }

    protected boolean doPricingBeforeUpdate() {
        return true;
    }

    @Override
    protected IInquiryList updateCart(IInquiryList list) throws CommerceException {
        // The superclass applies its line changes first; the proposal-specific operations below
        // then act on its result.
        Proposal proposalCart = (Proposal)super.updateCart(list);

        String operation = request.getParameter("Operation");
        // A missing or blank Operation returns before isUpdate and updateOperation are set, so the
        // display later uses the in-memory proposal without repricing.
        if (operation == null || operation.trim().length() == 0)
            return proposalCart;

        // check for SaveAs
        if (operation != null &&
            operation.equalsIgnoreCase("SaveAsNew")) {
            // Line fields are changed before copying. The new proposal is built from the current
            // bean for the current user and the same lead, and it replaces proposalCart, so
            // everything after this, including the display, works on the copy.
            changeLineFields(false);
            proposalCart =
                    (Proposal) ((ProposalFactory) getListFactory()).createNewInquiryList((ProposalBean) proposalCart.getDataBean(),
                                                                                            CommerceUtils.getCurrentUserKey(),
                                                                                            ((ProposalBean) proposalCart.getDataBean()).getLeadKey(),
                                                                                            true,
                                                                                            true);
        }

        if (operation != null &&
            operation.equalsIgnoreCase("Calculate")) {
            changeLineFields(false);
        }

        // update Proposal writable fields
        if (operation != null &&
            operation.equalsIgnoreCase("Edit")) {
            String szStatus = request.getParameter("proposalStatus");
            String szExpirationMonth =
                request.getParameter("ExpirationDateFieldMonth");
            String szExpirationDay =
                request.getParameter("ExpirationDateFieldDate");
            String szExpirationYear =
                request.getParameter("ExpirationDateFieldYear");

            // A blank or missing status stays null; a non-numeric status throws
            // NumberFormatException out of this method.
            Long status = null;
            if (szStatus != null && !szStatus.equals(""))
                status = new Long(szStatus);
            Timestamp newTime = null;
            if (szExpirationMonth != null && !szExpirationMonth.equals("") &&
                szExpirationDay != null && !szExpirationDay.equals("") &&
                szExpirationYear != null && !szExpirationYear.equals("")) {
                // GregorianCalendar months are zero-based and the submitted month is used as is,
                // so a value of 0 means January and 11 means December. The time is midnight, and
                // all three parts must be present or the expiration stays null.
                int imonth = Integer.parseInt(szExpirationMonth);
                int idate = Integer.parseInt(szExpirationDay);
                int iyear = Integer.parseInt(szExpirationYear);
                newTime =
                        new Timestamp(new GregorianCalendar(iyear, imonth, idate,
                                                            0, 0,
                                                            0).getTime().getTime());
            }

            try {
                // Null status or expiration values are passed on as they are.
                proposalCart.updateWritableFields(status, newTime);
            } catch (ICCException e) {
                throw new CommerceException(e);
            }

        }
        
        // These are set for every non-blank operation, including ones that match none of the
        // branches above; execute and getPresentationBean read them afterwards.
        isUpdate = true;
        updateOperation = operation;
        
        return proposalCart;

    }

    /**
     * Get the JSP presentation bean
     *
     */
    protected ShoppingCartPresentationBean getPresentationBean(Proposal cartToDisplay,
                                                               boolean bFillPromos) throws CommerceException,
                                                                                           InvalidBizobjException,
                                                                                           ICCException {
        
        // After an update the in-memory proposal is repriced before display. Without an update it
        // is shown as loaded.
        if (isUpdate) {
            boolean bFillPrices = true;
            cartToDisplay.fillCartWithPrices();   
        }
        // The verification result is handed to the presentation bean as its product error flag.
        boolean bError = cartToDisplay.verifyLineItems();

        ProposalBean cartBean =
            (ProposalBean) cartToDisplay.getDataBean();
        // The presentation bean is built by the object manager from the proposal and the
        // promotions flag.
        ProposalPresentationBean cartDisplay =
            (ProposalPresentationBean) OMWrapper.getObject(ProposalPresentationBean.class,
                                                         cartToDisplay,
                                                         new Boolean(bFillPromos));
        cartDisplay.setProductError(bError);

        return cartDisplay;

    } 

    /**
     * Unlike the overload above, this reloads the proposal by key with prices filled, so the
     * display reflects the stored state rather than the in-memory object.
     */
    protected ShoppingCartPresentationBean getPresentationBean(Long cartKey,                                                               
                                                               boolean bFillPromos) throws CommerceException,
                                                                                           InvalidBizobjException,
                                                                                           ICCException {
        boolean bFillPrices = true;
        Proposal cartToDisplay =
            (Proposal) getCart(cartKey, bFillPrices);
        boolean bError = cartToDisplay.verifyLineItems();

        ProposalBean cartBean =
            (ProposalBean) cartToDisplay.getDataBean();
        ProposalPresentationBean cartDisplay =
            (ProposalPresentationBean) OMWrapper.getObject(ProposalPresentationBean.class,
                                                         cartToDisplay,
                                                         new Boolean(bFillPromos));
        cartDisplay.setProductError(bError);

        return cartDisplay;

    }

    /**
     * Records the proposal key on the lead session variable. When no current variable exists, it
     * restores the proposal bean by key to find its lead. A null or zero lead key leaves no
     * variable, and then the key is not recorded anywhere.
     */
    protected void setCurrentProposalKey(Long key) throws ICCException {
        LeadSessionVariable variable =
            LeadUtilities.getLeadSessionVariable();
        if (variable == null) {
            ProposalBean pBean =
                (ProposalBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProposalBean");


            pBean.setShoppingCartKey(key);
            pBean.restore();

            Long leadKey = pBean.getLeadKey();

            if (leadKey != null &&
                !leadKey.equals(new Long(0))) {
                variable =
                        LeadUtilities.getLeadSessionVariable(leadKey);
            }
        }
        if (variable != null) {
            variable.setProposalKey(key);
        }
    }

    @Override
    public void execute() throws ControllerException, ICCException,
                                 IOException {

        // Order matters: the key is resolved and stored in the lead session before the update,
        // which may create or copy the proposal.
        Long cartKey = getCartKey();
        setCurrentProposalKey(cartKey);
        IInquiryList updatedCart = updateCart(cartKey);
        
        Proposal proposal = (Proposal) updatedCart;

        Hashtable supersededSKUsFromAdd =
            getSupersededSKUs();

        // JSP page to forward to; stays null when the request is redirected
        // instead.

        String jspPageToDisplay = null;

        try {

            boolean bShowPromos = true;
            // Promotions stay on unless the property is exactly "false" in any letter case; a
            // missing or other value keeps them on.
            String szShowPromos =
                LegacyPreferences.getProperty("BusinessRule.Quotes.listShowPromotions");
            if (szShowPromos != null &&
                szShowPromos.equalsIgnoreCase("false"))
                bShowPromos = false;

            String operation = request.getParameter("Operation");

            ProposalPresentationBean cartDisplay = null;
            // For Calculate, or when no update ran, the in-memory proposal is displayed (repriced
            // if isUpdate). Other updates reload the proposal by the key of the possibly copied
            // proposal.
            if ((operation != null && operation.equalsIgnoreCase("Calculate")) || (!isUpdate)) {
                cartDisplay = (ProposalPresentationBean) getPresentationBean(proposal, bShowPromos);
            }
            else {
                cartDisplay = (ProposalPresentationBean) getPresentationBean(((ProposalBean)proposal.getDataBean()).getShoppingCartKey(), bShowPromos);
            }
            cartDisplay.setUpdate(isUpdate);
            cartDisplay.setOperation(updateOperation);
            // vBadSKUs and the superseded SKUs come from the superclass's add-item handling and
            // are shown alongside the cart.
            cartDisplay.setAddSKUErrors(vBadSKUs);
            cartDisplay.setSupersededSKUs(supersededSKUsFromAdd);

            //Set the flag indicating that variable price type should be displayed
            //as a minor line item in this case.
            cartDisplay.setShowAuxPriceAsMinorLine(true);

            // The JSP reads the bean under the attribute name cartPresentation.
            request.setAttribute("cartPresentation",
                                 cartDisplay);


            // a useful variable for figuring out which page we are on
            String tab = getTab();
            tab = "ProductList";

            if (tab.equals("ProductList")) {

                // Check to see if this action came from the construction of a new sales order
                if (operation != null &&
                    operation.equals("LeadConvert")) {
                    // LeadConvert turns the proposal into an order and redirects to the default
                    // order display with the new key. The JSP page is cleared so nothing is
                    // forwarded after the redirect.
                    Long newCartKey = proposal.convertProposal();
                    this.redirect(newCartKey.toString());
                    jspPageToDisplay = null;
                } else {
                    jspPageToDisplay =
                            getJSPPage("ProposalProductListRequest");
                }
            }

        } catch (Exception e) {
            // Any failure while building the display, including CommerceException, reaches the
            // caller as an ICCException.
            throw new ICCException(e);
        }

        // Quote-type proposals not already redirected above end in a redirect to QuoteDataDisplay,
        // and the JSP chosen above is not used for them.
        if (jspPageToDisplay != null &&
            ((ProposalBean)proposal.getDataBean()).getProposalTypeCode() != null &&
            ((ProposalBean)proposal.getDataBean()).getProposalTypeCode().equals(IProposal.QUOTE_TYPE))
            this.redirect(proposal.getDataBean().getShoppingCartKey().toString(),
                          "QuoteDataDisplay");
        else if (jspPageToDisplay != null) {

            // Non-quote proposals are forwarded to the localized product list JSP chosen above.
            SelnoliaDispatcher rd =
                request.getSelnoliaDispatcher(jspPageToDisplay);
            rd.forward(request, response);
        }

    }

    @Override
    protected Hashtable getChangeLineItemParameters() throws InquiryListAPIException {
        // The superclass's parameter table is extended with proposal-specific arrays under the
        // keys put at the end.
        Hashtable params = super.getChangeLineItemParameters();

        int lineCount = list.getLineItemCount();
        // With no lines this returns null, not the superclass table.
        if (lineCount == 0)
            return null;

        // The arrays run in parallel and are indexed by iteration position, so entry i of each
        // array belongs to the i-th line returned by getAllLineItems.
        BigDecimal[] discounts = new BigDecimal[lineCount];
        BigDecimal[] markups = new BigDecimal[lineCount];
        Boolean[] belowTheLines = new Boolean[lineCount];
        Boolean[] doNotDisplays = new Boolean[lineCount];
        Boolean[] absDiscount = new Boolean[lineCount];

        List[] auxMarkupPrice = new ArrayList[lineCount];
        List[] auxDiscountMarkupPrice = new ArrayList[lineCount];

        ListIterator iter = list.getAllLineItems();
        int i = 0;


        while (iter.hasNext()) {

            IInquiryListLineItem line =
                (IInquiryListLineItem) iter.next();

            Long lineKey = line.getDataBean().getLineKey();
            // Parameters are named after the line key; for line key 42 they are Uplift42,
            // Discount42, BelowTheLineCheckbox42, DoNotDisplayCheckbox42 and absper42.
            String markupParam = "Uplift" + lineKey;
            String discountParam = "Discount" + lineKey;
            String belowTheLineParam =
                "BelowTheLineCheckbox" + lineKey;
            String doNotDisplayParam =
                "DoNotDisplayCheckbox" + lineKey;
            String absDiscountParam = "absper" + lineKey;

            String szMarkup = request.getParameter(markupParam);
            String szDiscount = request.getParameter(discountParam);
            String szBelowLine =
                request.getParameter(belowTheLineParam);
            String szDoNotDisplay =
                request.getParameter(doNotDisplayParam);
            String szAbsDiscount =
                request.getParameter(absDiscountParam);

            try {
                // For example "5.5" is stored as 5.5, while a null value, "" or "x" raises an
                // exception and falls back to zero below.
                BigDecimal lMarkup = new BigDecimal(szMarkup);

                markups[i] = lMarkup;
            } catch (Exception ex) {
                //Missing or unparsable markup defaults to zero.

                markups[i] = new BigDecimal(0);

            }

            try {
                BigDecimal lDiscount = new BigDecimal(szDiscount);
                discounts[i] = lDiscount;
            } catch (Exception ex) {
                //Missing or unparsable discount defaults to zero.

                discounts[i] = new BigDecimal(0);

            }


            // A checkbox counts as checked only when its submitted value equals the line key, e.g.
            // BelowTheLineCheckbox42=42; any other value or absence means false.
            if (szBelowLine != null &&
                szBelowLine.equals(lineKey.toString()))
                belowTheLines[i] = new Boolean(true);
            else
                belowTheLines[i] = new Boolean(false);

            if (szDoNotDisplay != null &&
                szDoNotDisplay.equals(lineKey.toString()))
                doNotDisplays[i] = new Boolean(true);
            else
                doNotDisplays[i] = new Boolean(false);

            // Only the exact value "Abs" marks the discount as absolute; anything else, including
            // a missing parameter, is false.
            if (szAbsDiscount != null &&
                szAbsDiscount.equals("Abs"))
                absDiscount[i] = new Boolean(true);
            else
                absDiscount[i] = new Boolean(false);

            // Element 0 holds the auxiliary markup beans and element 1 the auxiliary discount
            // beans for this line.
            List[] auxMarkups = this.getLineItemAuxPriceFromParams(lineKey.toString());
            auxMarkupPrice[i] = auxMarkups[0];
            auxDiscountMarkupPrice[i] = auxMarkups[1];
            i++;
        }

        // The keys below are how the proposal line changes find these arrays in the table.
        params.put("MarkupArray", markups);
        params.put("DiscountArray", discounts);
        params.put("BLTArray", belowTheLines);
        params.put("DNDArray", doNotDisplays);
        params.put("AbsOrPctDiscountArray", absDiscount);
        params.put("AuxMarkUpParam", auxMarkupPrice);
        params.put("AuxDiscountMarkUpParam", auxDiscountMarkupPrice);
        return params;
    }

    protected String getTab() {

        // Falls back to "Detail" when _LeadTab is missing or empty.
        String tab =
            request.getParameter("_LeadTab");
        if (tab != null && !tab.equals(""))
            return tab;
        else
            return "Detail";

    }

    protected String getJSPPage(String messageType) throws ICCException{

        JSPObjectID id;

        id =
                new JSPObjectID(messageType);

        // The raw mapping for the message type is used as is when there is no current session;
        // otherwise it is resolved to a locale-specific resource.
        String mapping =
            MessageTypeObjectFactory.getMessageTypeObjectFactory().getRawMapping(id);

        String resource = mapping;

        SelnoliaSession session =
            SelnoliaSession.getCurrentSession();
        
        if (session != null)
          resource = SelnoliaI18N.getLocaleBasedResource(mapping);

        return resource;


    }

    /**
     * By default the redirect goes to OILDataDisplay.
     */
    protected void redirect(String szCartKey) throws ControllerException,
                                                     ICCException,
                                                     IOException {
        redirect(szCartKey, "OILDataDisplay");

    }

    protected void redirect(String szCartKey,
                            String appToGoTo) throws ControllerException,
                                                     ICCException,
                                                     IOException {
        // The target application receives the cart key as the ShoppingCartKey parameter, which
        // getCartKey reads first. The URL is encoded by the response before the redirect is sent.
        String url =
            SelnoliaAppEnv.constructAppURL("*", appToGoTo, "ShoppingCartKey=" +
                                            szCartKey);
        url = response.encodeURL(url);
        response.sendRedirect(url);

    }
    
    protected List[] getLineItemAuxPriceFromParams(String lineKey) throws InquiryListAPIException {
                
        try {
            ArrayList markUpList = new ArrayList();
            ArrayList discountMarkUpList = new ArrayList();
            ArrayList[] result = new ArrayList[2];
            result[0] = markUpList;
            result[1] = discountMarkUpList;

            Vector auxPriceTypes = this.getAllAuxiliaryPriceTypes();
            // When no auxiliary price types are returned, both lists stay empty.
            if (auxPriceTypes != null) {
                for (int i = 0; i < auxPriceTypes.size(); i++) {
                    IPriceType priceType = (IPriceType)auxPriceTypes.get(i);
                    IDataProposalLineItemExtensionAuxMarkupListPrice auxMarkupPrice = null;
                    IDataProposalLineItemExtensionAuxDiscountMarkupListPrice auxDiscountMarkupPrice = null;

                    String szAbsDiscount =
                    request.getParameter(AUX_PRICE_ABSPER_PREFIX + lineKey + "_" + priceType.getPriceTypeCode());
                    // A present absper parameter creates both beans with the same flag. When the
                    // parameter is absent, beans created later from a delta parameter get no flag
                    // set here.
                    if (szAbsDiscount != null) {
                        auxMarkupPrice = (IDataProposalLineItemExtensionAuxMarkupListPrice)OMWrapper.getObject(ProposalLineItemExtensionAuxMarkupListPriceBean.class);
                        auxDiscountMarkupPrice = (IDataProposalLineItemExtensionAuxDiscountMarkupListPrice)OMWrapper.getObject(ProposalLineItemExtensionAuxDiscountMarkupListPriceBean.class);

                        Boolean absDiscount;
                        if (szAbsDiscount != null &&
                            szAbsDiscount.equals("Abs"))
                            absDiscount = new Boolean(true);
                        else
                            absDiscount = new Boolean(false);
                        
                        auxMarkupPrice.setDiscountAbsFlag(absDiscount);
                        auxDiscountMarkupPrice.setDiscountAbsFlag(absDiscount);
                    }
                    String szMarkupDelta =
                    request.getParameter(AUX_PRICE_MARKUP_PREFIX + lineKey + "_" +
                                         priceType.getPriceTypeCode());
                    if (szMarkupDelta != null) {
                        if (auxMarkupPrice == null)
                            auxMarkupPrice =
                                    (IDataProposalLineItemExtensionAuxMarkupListPrice)OMWrapper.getObject(ProposalLineItemExtensionAuxMarkupListPriceBean.class);
                        // A present but unparsable delta still yields a bean, with a delta of
                        // zero; an absent parameter creates no bean from this step.
                        BigDecimal lDelta = ZERO;
                        try {
                            lDelta = new BigDecimal(szMarkupDelta);
                        } catch (NumberFormatException nfe) {
                            //Keep zero delta
                        }
                        auxMarkupPrice.setDelta(lDelta);

                    }
                    String szDiscountDelta =
                    request.getParameter(AUX_PRICE_DISCOUNT_PREFIX + lineKey + "_" +
                                         priceType.getPriceTypeCode());

                    if (szDiscountDelta != null) {
                        if (auxDiscountMarkupPrice == null)
                            auxDiscountMarkupPrice =
                                    (IDataProposalLineItemExtensionAuxDiscountMarkupListPrice)OMWrapper.getObject(ProposalLineItemExtensionAuxDiscountMarkupListPriceBean.class);
                        BigDecimal lDelta = ZERO;
                        try {
                            lDelta = new BigDecimal(szDiscountDelta);
                        } catch (NumberFormatException nfe) {
                            //Keep zero delta
                        }
                        auxDiscountMarkupPrice.setDelta(lDelta);
                    }
                    
                    if (auxMarkupPrice != null) {
                        auxMarkupPrice.setPriceTypeCode(priceType.getPriceTypeCode());
                        markUpList.add(auxMarkupPrice);                       
                    }
                    
                    if (auxDiscountMarkupPrice != null) {
                        auxDiscountMarkupPrice.setPriceTypeCode(priceType.getPriceTypeCode());
                        discountMarkUpList.add(auxDiscountMarkupPrice);
                       
                    }
                }    
            }
            return result;
            
        } catch (ICCException ex) {
            // Failures from the object manager or price type lookup are rethrown as
            // InquiryListAPIException, the exception type of getChangeLineItemParameters.
            throw new InquiryListAPIException(ex);
        }
    }
}
