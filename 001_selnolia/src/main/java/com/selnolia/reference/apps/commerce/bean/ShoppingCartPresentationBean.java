/*
 * Wraps a shopping-cart inquiry list for display. It builds one line-item presentation bean per
 * line through a factory that subclasses supply, and can attach promotion lookups to eligible
 * lines. It also exposes totals, currency formatting, filtered auxiliary price subtotals and
 * subsets of the lines. Construction runs init, which fills lineItemPrezVector and, when
 * promotions are requested, promotionsVector and promotionMap; getLineItemPresentationBeans later
 * reads promotionMap to put promotions back onto freshly built beans. The auxiliary price type
 * list and the allowed price type set are computed lazily and cached, and setting the suppression
 * set clears the allowed-set cache. Most getters catch failures and return null instead of
 * throwing.
 */
package com.selnolia.reference.apps.commerce.bean;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListLineItemPresentation;
import com.selnolia.api.apps.commerce.IInquiryListPresentation;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.mktMgr.IPromotionAPI;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceTypeHelper;
import com.selnolia.bean.simple.IAccLineItem;
import com.selnolia.bean.simple.IAccPromotionSelectionBySKUDate;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.IRdShoppingCart;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.LineItemAuxPriceBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ShoppingCartPresentationBean implements IInquiryListPresentation {
    private static final Logger log = LogManager.getLogger(ShoppingCartPresentationBean.class);
    public static final String COMMA = ",";
    /**
     * One presentation bean per line, in the order iList.getAllLineItems returns them; filled once
     * by init and indexed by getPresentationLineItemBean(int).
     */
    protected Vector lineItemPrezVector = new Vector();
    /**
     * Promotions that were actually attached, in the same order as their lines.
     */
    protected Vector promotionsVector = new Vector();
    /**
     * Maps a line key to the promotion attached to that line, so beans built later can be given
     * the same promotion.
     */
    protected HashMap promotionMap = new HashMap();
    protected Vector vBadSKUs = null;
    protected String operation = null;
    protected boolean isUpdate = false;
    protected boolean bIsProductInError = false;
    protected IInquiryList iList = null;
    protected IRdUser routedToUser = null;
    /**
     * Number of eligible lines whose promotion lookup returned a non-null URL; stays zero when
     * promotions were not requested.
     */
    int actualPromoCount = 0;
    /**
     * Caches the first verifyLineItems outcome; null means it has not been computed yet.
     */
    protected Boolean verifyLineItemsResult = null;
    /**
     * Lazily loaded list of all price types; an empty vector, never null, once loaded.
     */
    protected Vector allAuxliaryPriceTypes = null;
    /**
     * Price type group codes whose price types are excluded from the allowed set; null means
     * nothing is suppressed.
     */
    protected Set suppressedPriceGroupTypes = null;
    /**
     * Cached allowed price type codes derived from the two fields above; null forces the next
     * getSetOfAllowedPriceTypeCodes call to recompute it.
     */
    protected Set allowedPriceTypes;

    /**
     * Subclasses decide the concrete bean for each line; it is called once per line in init and
     * again each time a subset of lines is requested.
     */
    protected abstract LineItemPresentationBean createLineItemPresentationBean(IInquiryListLineItem lineItem);

    /**
     * A null Boolean is treated as false, so no promotion lookup takes place.
     */
    public ShoppingCartPresentationBean(IInquiryList list, Boolean boolFillPromotions) throws InquiryListAPIException {
        boolean bFillPromotions = false;
        if (boolFillPromotions != null) {
            bFillPromotions = boolFillPromotions.booleanValue();
        }
        init(list, bFillPromotions);
    }

    public ShoppingCartPresentationBean(IInquiryList list, boolean bFillPromotions) throws InquiryListAPIException {
        init(list, bFillPromotions);
    }

    protected void init(IInquiryList list, boolean bFillPromotions) throws InquiryListAPIException {
        IInquiryListLineItem line;
        LineItemPresentationBean lineItemPrez;
        Vector lines = new Vector();
        iList = list;
        // Promotions
        int promoCount = 0;
        // First pass: wraps every line and counts eligible lines (major, not external, not a
        // coupon) so the SKU array can be sized exactly.
        ListIterator iter = iList.getAllLineItems();
        while (iter.hasNext()) {
            line = (IInquiryListLineItem) iter.next();
            lineItemPrez = createLineItemPresentationBean(line);
            lineItemPrezVector.addElement(lineItemPrez);
            if (line.isMajorLine() && !line.isExternalProduct() && !line.isCoupon()) {
                promoCount++;
            }
        }
        // The promotion service is called only when promotions were requested and at least one
        // line is eligible; otherwise the promotion fields stay empty.
        if (bFillPromotions && promoCount > 0) {
            String[] skus = new String[promoCount];
            IAccPromotionSelectionBySKUDate[] promoBeans = null;
            IAccPromotionSelectionBySKUDate promoBean;
            int i = 0;
            // Second pass collects SKUs using the same eligibility test as the first pass, which
            // keeps i below promoCount.
            for (Enumeration e = lineItemPrezVector.elements(); e.hasMoreElements();) {
                LineItemPresentationBean lipb = (LineItemPresentationBean) e.nextElement();
                if (lipb.isMajorLine() && !lipb.isExternalProduct() && !lipb.isCoupon()) {
                    skus[i] = lipb.getDataBean().getSKU();
                    i++;
                }
            }
            try {
                IPromotionAPI iPromotionAPI;
                iPromotionAPI = (IPromotionAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.mktMgr.IPromotionAPI");
                SelnoliaAppEnv.getCurrentSession();
                User user = User.getCurrentUser();
                // The results are read back by position, so promoBeans[i] is taken to belong to
                // the i-th eligible SKU sent here.
                promoBeans = iPromotionAPI.CheckPromotion(skus, list.getDataBean().getPartnerKey(), StorefrontContext
                        .getStorefrontContext().getCurrentStorefrontKey(), user.getLocaleName());

                i = 0;
                actualPromoCount = 0;
                // Third pass walks the eligible lines in the same order and attaches only
                // promotions that have a URL. For example, with eligible lines A, B and C and URLs
                // only for A and C, A gets count 0, C gets count 1, and actualPromoCount ends at
                // 2.
                for (Enumeration e = lineItemPrezVector.elements(); e.hasMoreElements();) {
                    LineItemPresentationBean lipb = (LineItemPresentationBean) e.nextElement();
                    if (lipb.isMajorLine() && !lipb.isExternalProduct() && !lipb.isCoupon()) {
                        promoBean = promoBeans[i];
                        if (promoBean.getURL() != null) {
                            lipb.setPromotionBean(promoBean);
                            lipb.setPromotionCount(actualPromoCount);
                            promotionsVector.add(promoBean);
                            promotionMap.put(lipb.getDataBean().getLineKey(), promoBean);
                            actualPromoCount++;
                        }
                        i++;
                    }
                }
            } catch (ICCException e) {
                throw new InquiryListAPIException(e);
            }
        }
    }

    public IInquiryList getInquiryList() {
        return iList;
    }

    public IRdShoppingCart getDataBean() {
        return iList.getDataBean();
    }

    public void setAddSKUErrors(Vector vBadSKUs) {
        this.vBadSKUs = vBadSKUs;
    }

    public Vector getAddSKUErrors() {
        return vBadSKUs;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public boolean getUpdate() {
        return isUpdate;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Returns the bean built at construction, with any promotion attached; an index outside the
     * vector makes Vector.elementAt throw.
     */
    public IInquiryListLineItemPresentation getPresentationLineItemBean(int index) {
        return (LineItemPresentationBean) lineItemPrezVector.elementAt(index);
    }

    /**
     * Builds a new bean on every call without attaching a promotion, unlike the index-based
     * overload; returns null for an unknown key or on any exception.
     */
    public IInquiryListLineItemPresentation getPresentationLineItemBean(Long lineKey) {
        try {
            IInquiryListLineItem line = iList.getLineItem(lineKey);
            if (line == null) {
                return null;
            }
            LineItemPresentationBean lineItemPrez = createLineItemPresentationBean(line);
            return lineItemPrez;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the count stored on the cart data bean rather than the size of lineItemPrezVector.
     */
    public int getLineItemCount() {
        return iList.getDataBean().getLineItemCount();
    }

    /**
     * Returns null when the total cannot be computed, including when getTotal itself returns null.
     */
    public String getFormattedTotal() {
        try {
            BigDecimal bdTotalPrice = getTotal();
            return getPriceWithCurrency(bdTotalPrice);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For each allowed price type code that has a unit subtotal, builds an aux price bean and
     * inserts it in ascending code order, because the allowed codes come from an unordered set.
     * For example, codes arriving as 3, 1, 2 give [3], then [1, 3], then [1, 2, 3]. Codes with no
     * subtotal are skipped. On any exception the error is logged and null is returned.
     */
    public List getFilteredListOfLineItemAuxPriceUnitSubtotals() {
        try {
            Map subtotalMap = iList.getUnitAuxPriceSubtotals();
            Set allowedPriceTypeCodes = getSetOfAllowedPriceTypeCodes();
            ArrayList returnList = new ArrayList();
            for (Iterator iter = allowedPriceTypeCodes.iterator(); iter.hasNext();) {
                Long priceTypeCode = (Long) iter.next();

                BigDecimal price = (BigDecimal) subtotalMap.get(priceTypeCode);
                if (price != null) {
                    LineItemAuxPriceBean auxPrice = (LineItemAuxPriceBean) OMWrapper
                            .getObject(LineItemAuxPriceBean.class);
                    auxPrice.setPriceTypeCode(priceTypeCode);
                    auxPrice.setPrice(price);
                    if (returnList.isEmpty()) {
                        returnList.add(auxPrice);

                    } else {
                        boolean priceInserted = false;
                        // maintain sorted list
                        for (int i = 0; i < returnList.size(); i++) {
                            IDataLineItemAuxPrice currentPrice = (IDataLineItemAuxPrice) returnList.get(i);
                            // A strictly greater code marks the insertion point; when no larger
                            // code exists, the bean is appended at the end.
                            if (currentPrice.getPriceTypeCode() > auxPrice.getPriceTypeCode()) {
                                returnList.add(i, auxPrice);
                                priceInserted = true;
                                break;
                            }
                        }
                        if (!priceInserted) {
                            returnList.add(auxPrice);
                        }
                    }
                }
            }
            return returnList;
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * The failure is logged and null is returned, so callers such as getFormattedSubtotal must
     * handle null.
     */
    public BigDecimal getSubtotal() {
        try {
            return iList.getSubtotal();
        } catch (InquiryListAPIException e) {
            log.error(e);
            return null;
        }
    }

    public String getFormattedSubtotal() {
        BigDecimal price = getSubtotal();
        if (price != null) {
            return getPriceWithCurrency(price);
        }
        return null;
    }

    public BigDecimal getTotal() {
        try {
            return iList.getTotal();
        } catch (InquiryListAPIException e) {
            return null;
        }
    }

    /**
     * A lookup failure is reported as containing an invalid configuration, so callers err toward
     * flagging the cart.
     */
    public boolean containsInvalidOrExpiredConfiguration() {
        try {
            return iList.containsInvalidOrExpiredConfiguration();
        } catch (Exception e) {
            return true;
        }
    }

    public boolean getProductError() {
        return bIsProductInError;
    }

    public void setProductError(boolean bIsProductInError) {
        this.bIsProductInError = bIsProductInError;
    }

    /**
     * Returns null when the cart has no currency code or the lookup throws.
     */
    public String getCurrency() {
        try {
            Long lCurrencyCode = iList.getDataBean().getCurrencyLookupCode();
            if (lCurrencyCode == null) {
                return null;
            }
            return CommerceUtils.getCurrencyForCode(lCurrencyCode.intValue());
        } catch (Exception e) {
            return null;
        }
    }

    public String getCustomerType() {
        try {
            Long lCustomerTypeCode = iList.getDataBean().getCustomerTypeCode();
            if (lCustomerTypeCode == null) {
                return null;
            }
            return CommerceUtils.getVerticalForCode(lCustomerTypeCode.intValue());
        } catch (Exception e) {
            return null;
        }
    }

    public Vector getPromotionsVector() {
        return promotionsVector;
    }

    /**
     * Sets the superseded flag on every line. Lines whose key is in the table get true and the
     * message from the table; every other line is explicitly set to false, which clears flags left
     * from earlier calls. Any failure, including a null table, is wrapped in
     * InquiryListAPIException.
     */
    public void setSupersededSKUs(Hashtable supersededSKUs) throws InquiryListAPIException {
        try {
            String szSupersessionMessage = null;
            IInquiryListLineItem line = null;
            IAccLineItem iAccLine = null;
            Long lLineKey = null;
            ListIterator iter = iList.getAllLineItems();
            while (iter.hasNext()) {
                line = (IInquiryListLineItem) iter.next();
                iAccLine = line.getDataBean();
                lLineKey = iAccLine.getLineKey();

                szSupersessionMessage = (String) supersededSKUs.get(lLineKey);
                if (szSupersessionMessage != null) { // Superseded
                    iAccLine.setSupersededFlag(new Boolean(true));
                    iAccLine.setSupersessionMessage(szSupersessionMessage);
                } else { // NOT Superseded
                    iAccLine.setSupersededFlag(new Boolean(false));
                }
            }
        } catch (Exception e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     * Formats with the cart's own currency code; a null price gives null without looking up the
     * currency.
     */
    protected String getPriceWithCurrency(BigDecimal price) {
        if (price != null) {
            Long szCurrencyCode = iList.getDataBean().getCurrencyLookupCode();
            return FormattingUtils.formatPrice(szCurrencyCode, price);
        }
        return null;
    }

    /**
     * Formats the price with the extended price precision but without the currency.
     * 
     * @param price
     * @return price
     */
    public String getPriceWithoutCurrency(BigDecimal price) {
        int precision = FormattingUtils.getExtPriceDecimalPrecision();
        return FormattingUtils.formatPriceWithoutCurrency(price, precision);
    }

    public void setRoutedToUser(IRdUser routedToUser) {
        this.routedToUser = routedToUser;
    }

    public IRdUser getRoutedToUser() {
        return routedToUser;
    }

    public boolean isRouted() {
        return iList.isRouted();
    }

    /**
     * The data bean is read outside the try, but a null currency code fails inside it on intValue,
     * so this returns null in that case.
     */
    public String getCurrencySymbol() {
        Long currencyLookupCode = getDataBean().getCurrencyLookupCode();
        String currencySymbol = null;
        try {
            currencySymbol = AppsLookupHelper.getCurrencySymbol(currencyLookupCode.intValue());
            return currencySymbol;
        } catch (Exception e) {
            return null;
        }
    }

    public Vector getDiscountVector() {
        return iList.getDiscountVector();
    }

    public int getPromotionCount() {
        return actualPromoCount;
    }

    /**
     * Each of these getters wraps a subset of iList lines in new beans through
     * getLineItemPresentationBeans and returns null if fetching or wrapping fails.
     */
    public ArrayList getMajorLineItems() {
        try {
            return getLineItemPresentationBeans(iList.getMajorLineItems());
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList getShippableLineItems() {
        try {
            return getLineItemPresentationBeans(iList.getShippableLines());
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList getReturnableLineItems() {
        try {
            return getLineItemPresentationBeans(iList.getReturnableLines());
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList getMajorProductLineItems() {
        try {
            return getLineItemPresentationBeans(iList.getMajorProductLineItems());
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList getMajorCouponLineItems() {
        try {
            return getLineItemPresentationBeans(iList.getCoupons());
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList getMajorProductLineItems(Long supplierKey) {
        try {
            return getLineItemPresentationBeans(iList.getMajorProductLineItems(supplierKey));
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList getMajorCouponLineItems(Long supplierKey) {
        try {
            return getLineItemPresentationBeans(iList.getCoupons(supplierKey));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds new beans for the given lines and reattaches promotions found in promotionMap by line
     * key. The count restarts at zero on each call, so the numbering is relative to the subset: if
     * only the second and fourth lines of a subset have promotions, they get 0 and 1.
     */
    protected ArrayList getLineItemPresentationBeans(Iterator iter) {
        LineItemPresentationBean lineItemPresentationBean;
        IInquiryListLineItem line;
        int promoCount = 0;
        ArrayList lines = new ArrayList();
        while (iter.hasNext()) {
            line = (IInquiryListLineItem) iter.next();
            lineItemPresentationBean = createLineItemPresentationBean(line);
            IAccPromotionSelectionBySKUDate promoBean = (IAccPromotionSelectionBySKUDate) promotionMap.get(line
                    .getDataBean().getLineKey());
            if (promoBean != null) {
                lineItemPresentationBean.setPromotionBean(promoBean);
                lineItemPresentationBean.setPromotionCount(promoCount);
                promoCount++;
            }
            lines.add(lineItemPresentationBean);
        }
        return lines;
    }

    @Override
    public boolean verifyLineItems() throws InquiryListAPIException {
        // Only the first successful call reaches iList; later calls return the cached value. If
        // iList throws, the field stays null and the next call tries again.
        if (verifyLineItemsResult == null) {
            verifyLineItemsResult = new Boolean(iList.verifyLineItems());
        }
        return verifyLineItemsResult.booleanValue();
    }

    public boolean isUserStatusValid() {
        return iList.isUserStatusValid();
    }

    public boolean getIsOwnerCustomerOfCurrentStorefront() {
        return true;
    }

    /**
     * Loads all price types once; a null result is replaced by an empty vector so callers can
     * iterate without a null check. ICCException is wrapped as InquiryListAPIException.
     */
    protected Vector getAllAuxiliaryPriceTypes() throws InquiryListAPIException {
        try {
            if (allAuxliaryPriceTypes == null) {
                PriceTypeHelper priceTypeHelper = (PriceTypeHelper) OMWrapper.getObject(PriceTypeHelper.class);
                allAuxliaryPriceTypes = priceTypeHelper.getAllPriceTypes();
                if (allAuxliaryPriceTypes == null) {
                    allAuxliaryPriceTypes = new Vector();
                }
            }
            return allAuxliaryPriceTypes;
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     * True when at least one price type exists; the null check is a guard, since the helper
     * returns an empty vector rather than null.
     */
    public boolean getIsMultiplePriceTypesEnabled() throws InquiryListAPIException {
        Vector mpt = getAllAuxiliaryPriceTypes();
        if (mpt == null || mpt.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Clears the allowed-codes cache so that the next read applies the new suppression set.
     */
    public void setListOfPriceTypeGroupCodesToSuppress(Set suppressionSet) {
        suppressedPriceGroupTypes = suppressionSet;
        allowedPriceTypes = null;
    }

    /**
     * Computes the codes of all price types whose group code is not suppressed, treating a null
     * suppression set as empty. For example, with types 1 (group 10) and 2 (group 20) and group 20
     * suppressed, the result is {1}. The set is built locally and assigned only when complete, so
     * a failure partway through leaves the cache null.
     */
    public Set getSetOfAllowedPriceTypeCodes() throws InquiryListAPIException {
        try {
            if (allowedPriceTypes == null) {
                Set newAllowedPriceTypes = new HashSet();
                Set localSuppressedPriceGroupTypes = suppressedPriceGroupTypes;
                if (localSuppressedPriceGroupTypes == null) {
                    localSuppressedPriceGroupTypes = new HashSet();
                }
                IPriceType priceType;
                Vector auxPriceTypes = getAllAuxiliaryPriceTypes();
                for (int i = 0; i < auxPriceTypes.size(); i++) {
                    priceType = (IPriceType) auxPriceTypes.elementAt(i);
                    if (!localSuppressedPriceGroupTypes.contains(priceType.getPriceTypeGroupCode())) {
                        newAllowedPriceTypes.add(priceType.getPriceTypeCode());
                    }
                }
                allowedPriceTypes = newAllowedPriceTypes;
            }
            return allowedPriceTypes;
        } catch (InquiryListAPIException e) {
            throw e;
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     * Joins the suppressed group codes with commas in the set's iteration order, with no trailing
     * comma; for example {5, 7} may give "5,7". A null or empty set gives an empty string.
     */
    public String getListOfPriceTypeGroupCodesToSuppressAsCSV() throws InquiryListAPIException {
        Long code;
        StringBuffer suppressionList = new StringBuffer();
        if (suppressedPriceGroupTypes != null) {
            for (Iterator iter = suppressedPriceGroupTypes.iterator(); iter.hasNext();) {
                code = (Long) iter.next();
                suppressionList.append(String.valueOf(code));
                if (iter.hasNext()) {
                    suppressionList.append(COMMA);
                }
            }
        }
        return suppressionList.toString();
    }

    /**
     * True as soon as any line has a non-null separately-shipped value, whatever that value is;
     * false when no line has one or the cart is empty.
     */
    public boolean getHasLineWithSeparatelyShippableIndicator() throws InquiryListAPIException {
        IInquiryListLineItem iLineItem;
        ListIterator iter = iList.getAllLineItems();
        while (iter.hasNext()) {
            iLineItem = (IInquiryListLineItem) iter.next();
            if (iLineItem.getDataBean().getSeparatelyShipped() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reflects the list's dirty state, meaning changes not yet saved.
     */
    public boolean getHasUnsavedChanges() throws InquiryListAPIException {
        return iList.isDirty();
    }

    public Vector getShipDiscountVector() {
        return iList.getShipDiscountVector();
    }

    public boolean getSuppressATPInformation() throws ICCException {
        return false;
    }
}
