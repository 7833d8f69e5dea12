package com.selnolia.reference.apps.commerce.bean;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.ICommerceSupplierPrice;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListLineItemPresentation;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.appservices.availability.Address;
import com.selnolia.api.appservices.availability.StoreInfo;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.appservices.availability.StoreDetails;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.IRdLineItem;
import com.selnolia.bean.simple.IRdPromotionSelectionBySKUDate;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderInquiryListLineItemBean;
import com.selnolia.bean.simple.PickupOptionsBean;
import com.selnolia.dcm.hosting.IStorefrontContext;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.PickupOptionsPresentationBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Presentation bean wrapping an inquiry list line item of a shopping cart.
 */
public class LineItemPresentationBean implements IInquiryListLineItemPresentation {

    private static final Logger log = LogManager.getLogger(LineItemPresentationBean.class);

    private HashMap errors = new HashMap();
    private boolean isValid = true;

    protected ShoppingCartPresentationBean cartBean = null;
    protected IInquiryListLineItem lineItem = null;
    protected IRdPromotionSelectionBySKUDate promoBean = null;
    /**
     * Stays -1 until setPromotionCount is called.
     */
    protected int promoCount = -1;
    /**
     * Filled lazily by getPickupOptionsArray and reused while non-empty.
     */
    protected ArrayList options = null;

    /**
     * For a given price returns the formatted string with
     * currency symbol.
     * 
     * @param price BigDecimal to be formatted
     * @return String formatted
     */
    protected String getPriceWithCurrency(BigDecimal price) {

        // cartBean must be set; the currency always comes from the cart's data bean, not from the
        // line.
        Long currencyCode = cartBean.getDataBean().getCurrencyLookupCode();

        return FormattingUtils.formatPrice(currencyCode, price);
    }

    /**
     * For a given price, returns the formatted string with
     * currency symbol using the passed precision for 
     * price fraction part.
     * 
     * @param price BigDecimal to be formatted
     * @param precision int number of fractional units
     *
     * @return String formatted
     */
    protected String getPriceWithCurrency(BigDecimal price, int precision) {

        Long currencyCode = cartBean.getDataBean().getCurrencyLookupCode();

        return FormattingUtils.formatPrice(currencyCode, price, precision);
    }

    /**
     * For a given price, returns the formatted string without
     * currency symbol using the passed precision for 
     * price fraction part.
     * 
     * @param price BigDecimal to be formatted
     * @param precision int number of fractional units
     *
     * @return String formatted
     */
    protected String getPriceNoCurrency(BigDecimal price, int precision) {
        return FormattingUtils.formatPriceWithoutCurrency(price, precision);
    }

    /**
     * For a given price, returns the formatted string without
     * currency symbol using the FormattingUtils.getExtPriceDecimalPrecision()
     * for price fraction part.
     * 
     * @param price BigDecimal to be formatted
     *
     * @return String formatted
     */
    protected String getPriceNoCurrency(BigDecimal price) {
        // Without an explicit precision, the extended-price precision is used.
        return getPriceNoCurrency(price, FormattingUtils.getExtPriceDecimalPrecision());
    }

    /** 
     * This is the constructor for the bean.
     */
    public LineItemPresentationBean(ShoppingCartPresentationBean cartBean, IInquiryListLineItem lineItem) {

        this.cartBean = cartBean;
        this.lineItem = lineItem;
    }

    /** 
     * Returns the data bean corresponding to this view bean.
     */
    public IRdLineItem getDataBean() {
        return lineItem.getDataBean();
    }

    /**
     * Allows to set a promotion bean to the product in the cart.
     *
     * @param promoBean promotion information.
     */
    public void setPromotionBean(IRdPromotionSelectionBySKUDate promoBean) {
        this.promoBean = promoBean;
    }
    
    /**
     * Returns the promotion bean corresponding the product.
     *
     * @return a promotion selection bean for the cart line item.
     */
    public IRdPromotionSelectionBySKUDate getPromotionBean() {
        return this.promoBean;
    }

    /**
     * Sets the total number of promotion for the cart.
     *
     * @param promoCount Total number of promotions.
     */
    public void setPromotionCount(int promoCount) {
        this.promoCount = promoCount;
    }

    /** 
     * Returns the total number of promotions.
     * 
     * @return total number of promotions.
     */
    public int getPromotionCount() {
        return this.promoCount;
    }

    /**
     * Used to determine whether the cart line item requires configuration.
     *
     * @return "true" indicates cart line item requires configuration
     * and "false" indicates cart line item does not require configuration.
     */
    public boolean getIsNeedsConfiguration() {

        // True only when the line is configurable and neither configured nor pre-configured. The
        // helpers read failures as false, so a configurable line whose configured state cannot be
        // read counts as needing configuration.
        if ((isConfigurable() && isConfigured()) || (isConfigurable() && isPreConfigured()) || (!isConfigurable()))
            return false;
        else
            return true;

    }

    /**
     * Used to determine whether the line item is configurable.
     *
     * @return "true" indicates the product is configurable and "false"
     * indicates the product not configurable.
     */
    public boolean isConfigurable() {
        // Any failure reading the flag is treated as not configurable. The same pattern is used in
        // isConfigured and isPreConfigured.
        boolean flag;
        try {
            flag = lineItem.isConfigurable();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Returns "true" if the product in the line item is configurable. 
     *
     * @return "true" if the product is configurable. Otherwise "false".
     */
    public boolean getIsConfigurable() {
        return isConfigurable();
    }

    /**
     * Returns the promo selection key from promo selection bean. The
     * promotion selection key is a unique identifier for the promotion bean
     *
     * @return the promo selection key
     */
    public Long getPromoKey() {
        Long promoKey = null;
        IRdPromotionSelectionBySKUDate promoBean = getPromotionBean();
        if (promoBean != null) {
            promoKey = promoBean.getPromotionKey();
        }
        return promoKey;
    }

    /**
     * Returns validation status of a product. 
     */
    public boolean getIsInvalidProduct() {
        return lineItem.getIsInvalidProduct();
    }

    /** 
     * Returns "true" if the product is pricing error. Otherwise "false".
     */
    public boolean getIsPricingError() {
        return lineItem.isPricingError();
    }

    /**
     * Returns "true" if the product price it included in the bundle price. Otherwise "false".
     */
    public boolean getIsPriceIncluded() {
        return lineItem.getIsPriceIncluded();
    }
    
    /**
     * Used to determine whether the line item is configured.
     *
     * @return "true" indicates the product is configured and "false"
     * indicates the product is not configured.
     */
    public boolean isConfigured() {
        boolean flag;
        try {
            flag = lineItem.isConfigured();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * Used to determine whether the line item is pre-configured.
     *
     * @return "true" indicates the product is pre-configured and "false"
     * indicates the product is not pre-configured.
     */
    public boolean isPreConfigured() {
        boolean flag;
        try {
            flag = lineItem.isPreConfigured();
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /** 
     * Returns a Vector of minor line items.
     *
     * @return Vector of minor line items, or null in case of an error.
     */
    public Vector getMinorLineItems() {
        // Returns null on any failure, including a null minor line vector. A line without minor
        // lines gives an empty Vector. Each minor line is wrapped by the cart's factory, so the
        // cart decides the bean type.
        try {
            Vector minorLines = lineItem.getMinorLines();
            Vector minorLinesPresentation = new Vector();
            int noLines = minorLines.size();
            for (int i = 0; i < noLines; i++)
                minorLinesPresentation.add(cartBean.createLineItemPresentationBean((IInquiryListLineItem) minorLines.get(i)));
            return minorLinesPresentation;
        } catch (Exception e) {
            return null;
        }
    }

    /** 
     * Returns "true" if the line is a major line.
     */
    public boolean isMajorLine() {
        try {
            return lineItem.isMajorLine();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the formatted computed price for the line. Returns an
     * empty string if the line is not a product, external product or coupon.
     */
    public String getFormattedComputedPrice() {
        try {
            // Callers can tell the outcomes apart: null means no price, a pricing error, or a
            // failure, and an empty string means the line type carries no price.
            if (isProduct() || isExternalProduct() || isCoupon()) {
                BigDecimal price = lineItem.getComputedPrice();
                if (price == null || getIsPricingError())
                    return null;
                else
                    return getPriceWithCurrency(price);
            } else {
                return "";
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the formatted computed order price for the line. Returns an
     * empty string if the line is not a product, external product or coupon.
     */
    public String getFormattedComputedOrderPrice() {
        try {
            if (isProduct() || isExternalProduct() || isCoupon()) {
                BigDecimal price = lineItem.getComputedOrderPrice();
                if (price == null || getIsPricingError())
                    return null;
                else
                    return getPriceWithCurrency(price);
            } else {
                return "";
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a List of lineitem aux order prices whose price type code is
     * allowed by the cart, ordered by price type code. Returns an empty list
     * if aux prices are disabled.
     *
     * @return a List containing IDataLineItemAuxPrice or null if error occurred.
     */
    public List getAuxOrderPrices() {
        // Aux order prices are off unless the preference is set; the default is false. Disabled
        // gives an empty list, not null, so null still means an error occurred.
        if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
            try {
                return getFilteredListOfLineItemAuxPrices(lineItem.getAuxOrderPriceIterator());
            } catch (Exception e) {
                log.error(e);
                return null;
            }
        } else {
            return new ArrayList();
        }
    }

    /** 
     * Returns the subtotal for the product in the line item.
     * 
     * @return subtotal for the product.
     */
    public BigDecimal getSubtotal() {
        try {
            return lineItem.getSubtotal();
        } catch (Exception e) {
            return null;
        }
    }

    /** 
     * Returns the formatted list price subtotal for the product in 
     * the line item.
     * 
     * @return formatted list price subtotal. Returns an empty string 
     *         if line item is not a product.
     */
    public String getFormattedListPriceSubtotal() {
        try {
            if (isProduct() || isExternalProduct() || isCoupon()) {
                BigDecimal price = lineItem.getListPriceSubtotal();
                if (price == null)
                    return null;
                else
                    return getPriceWithCurrency(price);
            } else {
                return "";
            }
        } catch (Exception e) {
            return null;
        }

    }

    /** 
     * Returns the formatted unit subtotal for the product in the
     * line item.
     * 
     * @return formatted unit subtotal.
     *         Returns an empty string if the line item is not a product.
     */
    public String getFormattedUnitPriceSubtotal() {
        try {
            if (isProduct() || isExternalProduct() || isCoupon()) {
                BigDecimal price = lineItem.getUnitSubtotal();
                if (price == null)
                    return null;
                else
                    return getPriceWithCurrency(price);
            } else {
                return "";
            }
        } catch (Exception e) {
            return null;
        }

    }

    /** 
     * Returns the formatted subtotal for the product in the line item.
     * 
     * @return formatted subtotal.
     *         Returns an empty string if the line item is not a product.
     */
    public String getFormattedSubtotal() {
        BigDecimal price;
        // No try block is needed here because getSubtotal already turns failures into null.
        if (isProduct() || isExternalProduct() || isCoupon()) {
            price = getSubtotal();

            if (price != null)
                return getPriceWithCurrency(price);
            else
                return null;
        } else {
            return "";
        }
    }

    /**
     * Returns the list price of the product in the line item.
     * 
     * @return the list price of the product.
     */
    public BigDecimal getListPrice() {
        try {
            return lineItem.getPrice();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a List of lineitem aux prices whose price type code is
     * allowed by the cart, ordered by price type code.
     *
     * @return a List containing IDataLineItemAuxPrice or null if error occurred.
     */
    public List getAuxListPrices() {
        try {
            return getFilteredListOfLineItemAuxPrices(lineItem.getAuxPriceIterator());
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Returns the list price of the product in the line item formatted with 
     * user configured list price precision. The formatted string does not contain
     * the currency symbol.
     * 
     * @return formatted list price.
     */
    public String getFormattedListPriceNoCurrency() {
        if (isProduct() || isExternalProduct() || isCoupon()) {
            BigDecimal listPrice = getListPrice();
            if (listPrice != null)
                return getPriceNoCurrency(listPrice, FormattingUtils.getListPriceDecimalPrecision());
            else
                return null;
        } else {
            return "";
        }
    }

    /** 
     * Returns the list price of the product in the line item formatted
     * with the user configured list price precision. The formatted string 
     * contains the appropriate currency symbol.
     * 
     * @return formatted list price.
     */
    public String getFormattedListPrice() {
        BigDecimal price;
        if (isProduct() || isExternalProduct() || isCoupon()) {
            price = getListPrice();
            if (price != null)
                return getPriceWithCurrency(price, FormattingUtils.getListPriceDecimalPrecision());
            else
                return null;
        } else {
            return "";
        }

    }

    /**
     * Returns the status message for the line item whether it is
     * a pricing error, invalid product, etc.
     *
     * @return the status message for the line item.
     */
    public String getStatusMessage() {
        // An invalid product takes precedence over a pricing error. Only one message is returned.
        if (getIsInvalidProduct()) {
            return getDataBean().getCartLineProductStatusMessage();
        } else if (getIsPricingError()) {
            return getDataBean().getCartLinePricingStatusMessage();
        } else {
            return null;
        }
    }

    /**
     * Add an error for a given code.
     *
     * @param code the key for which to save the error message.
     * @param descr error message.
     */
    public void addError(String code, String descr) {
        // One message per code; a later call with the same code replaces the earlier message. With
        // a null message, hasError is true while getError returns null.
        errors.put(code, descr);
    }

    /**
     * Add an error for a given code without an error message.
     *
     * @param code code of error message to add.
     */
    public void addError(String code) {
        addError(code, null);
    }

    /**
     * Returns an error message given an error code.
     *
     * @return the error message associate to the code.
     */
    public String getError(String code) {
        return (String) errors.get(code);
    }

    /**
     * Determines if there's an error for a given error code.
     *
     * @return "true" if there's an error otherwise "false".
     */
    public boolean hasError(String code) {
        return errors.containsKey(code);
    }

    /**
     * Set the valid state for the line item.
     *
     * @param value <code>true</code> if the object is valid otherwise <code>false</code>.
     */
    public void setValid(boolean value) {
        isValid = value;
    }

    /**
     * Checks if the line item is valid.
     *
     * @return <code>true</code> if the line item is valid otherwise <code>false</code>.
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * Returns the inquiry list line item.
     *
     * @return inquiry list line item.
     */
    public IInquiryListLineItem getInquiryListLineItem() {
        return lineItem;
    }

    /**
     * Returns "true" if the line item is a product. Otherwise "false".
     */
    public boolean isProduct() {
        return lineItem.isProduct();
    }

    /**
     * Returns "true" if the line item is a external product. Otherwise "false".
     */
    public boolean isExternalProduct() {
        return lineItem.isExternalProduct();
    }

    /**
     * Returns "true" if the line item is a coupon. Otherwise "false".
     */
    public boolean isCoupon() {
        return lineItem.isCoupon();
    }

    /**
     * Calls "isProduct" to return whether not the line item is a 
     * product. 
     */
    public boolean getIsProduct() {
        return isProduct();
    }

    /**
     * Calls "isExternalProduct" to return whether not the line item 
     * is an external product. 
     */
    public boolean getIsExternalProduct() {
        return isExternalProduct();
    }

    /** 
     * Returns whether or not the line type of the line item is 
     * text.
     */
    public boolean getIsTextItem() {
        Long lineType = lineItem.getDataBean().getLineType();
        // A null line type is not text.
        if (lineType != null && lineType.compareTo(ICommerceConstants.TEXT) == 0) {
            return true;
        }
        return false;
    }

    /** 
     * Calls "isCoupon" to return whether or not the line item is a 
     * coupon.
     */
    public boolean getIsCoupon() {
        return isCoupon();
    }

    /**
     * Returns the line item description.
     */
    public String getDescription() {
        return lineItem.getDescription();
    }

    /**
     * Returns the line item name (title)
     */
    public String getName() {
        return lineItem.getName();
    }

    /**
     * Returns the SKU associated with the product in the line item.
     * Returns the line name for a coupon, and an empty string if the line
     * is neither a product nor a coupon.
     */
    public String getSKU() {
        // A coupon has no SKU of its own, so its name is shown instead. Other line types give an
        // empty string.
        IRdLineItem dataBean = getDataBean();
        if (this.isProduct() || this.isExternalProduct()) {
            return dataBean.getSKU();
        } else if (this.isCoupon()) {
            return lineItem.getName();
        } else {
            return "";
        }
    }

    /**
     * Returns the total amount for the quantity of product in the line item. 
     *
     * @return the total amount for the quantity of product in the line item.
     */
    public BigDecimal getTotalAmount() {
        BigDecimal amount;
        BigDecimal listPrice = getListPrice();
        if (listPrice != null) {
            // The data bean must be a LineItemBean with a non-null quantity, otherwise the cast or
            // the quantity conversion throws out of this method. Example: list price 2.50 times
            // quantity 4 gives 10.00.
            amount = listPrice.multiply(new BigDecimal(((LineItemBean) (lineItem.getDataBean())).getQuantity().toString()));
            return amount;
        } else
            return null;
    }

    /**
     * Returns the formatted total amount for the quantity of product in the
     * line item. Returns an empty string if the line 
     * is not a product or coupon, or has no list price.
     * 
     * @return the formatted total amount for the quantity of product in the
     *         line item.
     */
    public String getFormattedTotalAmount() {
        String formattedAmount;
        BigDecimal amount;
        // Unlike the other formatters, a missing amount gives an empty string here rather than
        // null.
        if (this.isProduct() || this.isExternalProduct() || this.isCoupon()) {
            amount = getTotalAmount();
            if (amount != null)
                formattedAmount = getPriceWithCurrency(amount);
            else
                formattedAmount = "";
            return formattedAmount;
        } else {
            return "";
        }
    }

    /**
     * Returns the name of the supplier.
     * 
     * @return a String representing the supplier name.
     */
    public String getSupplierName() {
        try {
            // A null partner name, or any failure, falls back to the localized not-available text
            // from the commerce bundle.
            String supplierName = lineItem.getDataBean().getPartnerName();

            if (supplierName == null) {
                supplierName = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle").getString("CMGT_E_NOT_AVAILABLE");
            }
            return supplierName;
        } catch (Exception e) {
            return SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle").getString("CMGT_E_NOT_AVAILABLE");
        }
    }

    /**
     * Returns the supplier key
     * 
     * @return the supplier key associated with the line
     */
    public Long getSupplierKey() {
        try {
            Long supplierKey = lineItem.getSelectedSupplier();
            return supplierKey;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "true" if the price of the product in the line item is 
     * editable by the buyer. Otherwise "false".
     * 
     * @return true if the price of the product is editable by the buyer.
     *         Otherwise false.
     */
    public boolean getIsPriceEditable() {
        // Always false in this class.
        return false;
    }

    /**
     * Returns "true" if the line is a major line.
     */
    public boolean getIsMajorLine() throws InquiryListAPIException {
        return lineItem.isMajorLine();
    }

    /**
     * Gets all the suppliers that can fulfill an order line for the appropriate price tuple.
     * 
     * @return A hashmap of all suppliers who can fulfill the price.  The key to the hashmap is supplierKey.
     *         
     */
    public HashMap getSupplierPrices() {
        // Keyed by supplier key. If two prices share a supplier key, the later one in the list
        // replaces the earlier. No supplier prices gives an empty map.
        HashMap mapSupplierPrices = new HashMap();

        ArrayList supplierPrices = lineItem.getSupplierPrices();
        ICommerceSupplierPrice iCommerceSupplierPrice;
        int numSuppliers = supplierPrices.size();
        for (int i = 0; i < numSuppliers; i++) {
            iCommerceSupplierPrice = (ICommerceSupplierPrice) supplierPrices.get(i);
            mapSupplierPrices.put(iCommerceSupplierPrice.getSupplierKey(), iCommerceSupplierPrice);
        }
        return mapSupplierPrices;
    }

    /**
     * Checks to see if any supplier that has the product is remote.
     * This is checked by going through all suppliers that could fulfill an order line for a given price tuple.
     * 
     * @return boolean True if atleast one supplier is remote.
     * 
     */
    public boolean getIsAtleastOneSupplierRemote() {

        // go through all the price tuples for the product

        ArrayList supplierPrices = lineItem.getSupplierPrices();
        ICommerceSupplierPrice iCommerceSupplierPrice;
        int numSuppliers = supplierPrices.size();
        // Stops at the first remote supplier. An empty supplier list gives false.
        for (int i = 0; i < numSuppliers; i++) {
            iCommerceSupplierPrice = (ICommerceSupplierPrice) supplierPrices.get(i);
            if (iCommerceSupplierPrice.getIsSupplierRemote())
                return true;
        }
        return false;
    }

    /**
     * Returns the errors which occured on the cart line item.
     * 
     * @return HashMap containing the errors.
     */

    public HashMap getErrors() {
        // This returns the live map, so changes through it alter this bean's errors.
        return this.errors;
    }

    /**
     * Checks to see if there's a quantity error for the product.
     * 
     * @return boolean True if there's a quantity error.
     * 
     */
    public boolean getIsInvalidQuantity() {
        return lineItem.getIsInvalidQuantity();
    }

    /**
     * Returns "true" if the line is a minor line of an assembly product.
     */
    public boolean getIsMinorLineOfAssembly() {
        boolean isMinorLineOfAsm;
        try {
            // A minor line belongs to an assembly when its parent is not configurable. A missing
            // parent or any exception reads as false.
            if (isMajorLine()) {
                isMinorLineOfAsm = false;
            } else {
                IInquiryListLineItem parentLine = lineItem.getParentLine();
                if (!parentLine.isConfigurable()) {
                    isMinorLineOfAsm = true;
                } else {
                    isMinorLineOfAsm = false;
                }
            }
        } catch (Exception e) {
            isMinorLineOfAsm = false;
        }
        return isMinorLineOfAsm;
    }

    /**
     * Returns the aux prices whose price type code is allowed by the cart,
     * sorted by ascending price type code.
     */
    protected List getFilteredListOfLineItemAuxPrices(ListIterator lineItemAuxPriceIterator) throws InquiryListAPIException {
        // Stable insertion sort on price type code. Each allowed price goes in before the first
        // entry with a greater code, so equal codes keep their arrival order. Example: allowed
        // codes arriving as 3, 1, 3, 2 come out as 1, 2, 3, 3, with the two 3s in arrival order.
        // An empty iterator, or no allowed codes, gives an empty list.
        Set allowedPriceTypeCodes = this.cartBean.getSetOfAllowedPriceTypeCodes();
        ArrayList returnList = new ArrayList();
        IDataLineItemAuxPrice auxPrice;
        IDataLineItemAuxPrice currentPrice;
        boolean priceInserted;
        while (lineItemAuxPriceIterator.hasNext()) {
            auxPrice = (IDataLineItemAuxPrice) lineItemAuxPriceIterator.next();
            if (allowedPriceTypeCodes.contains(auxPrice.getPriceTypeCode())) {
                // The first allowed price goes straight in. The loop below would also append it to
                // an empty list, so this is only a shortcut.
                if (returnList.isEmpty()) {
                    returnList.add(auxPrice);
                    continue;
                }
                priceInserted = false;
                // The linear scan makes the sort quadratic in the number of aux prices. Ties do
                // not stop the scan, which is what keeps equal codes in arrival order.
                for (int i = 0; i < returnList.size(); i++) {
                    currentPrice = (IDataLineItemAuxPrice) returnList.get(i);
                    if (currentPrice.getPriceTypeCode() > auxPrice.getPriceTypeCode()) {
                        returnList.add(i, auxPrice);
                        priceInserted = true;
                        break;
                    }
                }
                if (!priceInserted)
                    returnList.add(auxPrice);
            }
        } // end while hasNext

        return returnList;
    }

    /**
     * Returns "true" if the item is separatly shipped.
     */
    public boolean getIsSeparatelyShipped() {
        // A null flag makes both this and getIsNotSeparatelyShipped false, so the two are not
        // complements.
        Boolean separatelyShipped = lineItem.getDataBean().getSeparatelyShipped();

        if (separatelyShipped != null && separatelyShipped.booleanValue()) {
            return true;
        }
        return false;
    }

    /**
     * Returns "true" if the item is not separatly shipped.
     */
    public boolean getIsNotSeparatelyShipped() {
        Boolean separatelyShipped = lineItem.getDataBean().getSeparatelyShipped();

        if (separatelyShipped != null && !separatelyShipped.booleanValue()) {
            return true;
        }
        return false;
    }

    /**
     * Returns "true" if the line is shippable.
     */
    public boolean getIsShippableLine() throws InquiryListAPIException {
        return lineItem.getIsShippableLine();
    }

    /**
     * Returns "true" if the line is returnable.
     */
    public boolean getIsReturnableLine() throws InquiryListAPIException {
        return lineItem.getIsReturnableLine();
    }

    /**
     * Always true in this class.
     */
    public boolean getShowAvailabilityInfo() {
        return true;
    }

    /**
     * Builds (once) the pickup option presentation beans of the line,
     * with the store address and name; the last one is flagged.
     */
    public ArrayList getPickupOptionsArray() throws ICCException {
        // Only a non-empty list counts as cached. A line with no pickup options builds an empty
        // list again on every call.
        if (options != null && options.size() > 0) {
            return options;
        }
        options = new ArrayList();
        IRdLineItem rdLineItem = lineItem.getDataBean();
        // Store ids are collected first so that every store is looked up in one call to
        // StoreDetails.get. The beans are kept in the same order so index i matches the i-th
        // option.
        ArrayList sidList = new ArrayList();
        ArrayList beanList = new ArrayList();
        PickupOptionsBean opt;
        PickupOptionsPresentationBean popb;
        Iterator optIter = rdLineItem.getPickupOptionsIterator();
        while (optIter.hasNext()) {
            opt = (PickupOptionsBean) optIter.next();
            sidList.add(opt.getStoreId());
            beanList.add(opt);
        }

        try {
            StoreDetails sd = (StoreDetails) OMWrapper.getObjectByName("com.selnolia.appservices.availability.StoreDetails");
            Map storeMap = sd.get(sidList);
            int beanSize = beanList.size();
            for (int i = 0; i < beanSize; i++) {
                opt = (PickupOptionsBean) beanList.get(i);
                // Every store id must be present in the returned map. A missing store gives a null
                // StoreInfo, and the NullPointerException is wrapped in ICCException below.
                StoreInfo si = (StoreInfo) storeMap.get(opt.getStoreId());
                Address address = si.getStoreAddress();
                String name = si.getStoreName();
                // Only the last option is flagged true. For three options the flags are false,
                // false, true.
                if (i == beanSize - 1) {
                    popb = (PickupOptionsPresentationBean) OMWrapper.getObject(PickupOptionsPresentationBean.class, opt, address, name, Boolean.valueOf(true));
                } else {
                    popb = (PickupOptionsPresentationBean) OMWrapper.getObject(PickupOptionsPresentationBean.class, opt, address, name, Boolean.valueOf(false));
                }
                options.add(popb);
            }
        } catch (Exception ex) {
            throw new ICCException(ex);
        }
        return options;
    }

    public String getEstDeliveryDate() {
        String dateStr = "";
        // The data bean must be an OrderInquiryListLineItemBean, otherwise the cast throws. A
        // missing date gives an empty string.
        Timestamp date = ((OrderInquiryListLineItemBean) (lineItem.getDataBean())).getEstDeliveryDate();
        if (date != null) {
            dateStr = FormattingUtils.formatDate(date, 2);
        }
        return dateStr;
    }

    public boolean getIsShipped() {
        try {
            return lineItem.getIsShipped();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns "true" if the line option of the item is In-Store-Pickup (ISPU)
     */
    public boolean getIsPickedUp() {
        // The constant is on the left so that a null line option code gives false.
        if (OrderInquiryListLineItemPresentationBean.PICKUP_OPTION.equals(lineItem.getDataBean().getLineOptionCode())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns "true" if an item is eligible to show the ship method 
     * selection radio button.
     */
    public boolean getShowRadioBtnFlag() throws ICCException {
        if (this.isProduct()) {
            boolean showFlag1 = false;
            boolean showFlag2 = false;
            boolean showFlag3 = false;
            boolean showFlag = false;
            // The preference must be exactly the string "true". A missing value or other casing
            // leaves the button hidden.
            String bizRuleISPU = LegacyPreferences.getString("BusinessRule.C3_Orders.enableInStorePickup");
            if ("true".equals(bizRuleISPU)) {
                showFlag1 = true;
            }
            boolean modify = this.getInquiryListLineItem().getIsModifiable();
            if (modify) {
                showFlag2 = true;
            }
            Boolean sship = this.getDataBean().getSeparatelyShipped();
            // The radio button is offered only for major lines whose separately-shipped choice is
            // still unset.
            if (sship == null && getIsMajorLine()) {
                showFlag3 = true;
            }
            showFlag = showFlag1 && showFlag2 && showFlag3;
            return showFlag;
        } else {
            return false;
        }
    }

    public boolean getShowPickupBtnFlag() throws CommerceException {
        this.getDataBean().getSKU();
        boolean pickupFlag = true;
        try {
            if (this.isProduct()) {
                Boolean pickupable = getDataBean().getPickupableFlag();
                // An unset pickupable flag counts as pickupable. Only an explicit false hides
                // pickup.
                if (pickupable != null && !pickupable) {
                    pickupFlag = false;
                }
            } else {
                pickupFlag = false;
            }
            Long selectedSupplier = this.getDataBean().getSupplierKey();
            IStorefrontContext sf = StorefrontContext.getStorefrontContext();
            Long currStorefront = sf.getCurrentStorefrontKey();
            // && binds tighter than ||, so this reads as (both keys set and different) or (no
            // supplier key). A line without a supplier is never pickupable, but a null storefront
            // key with a supplier key set leaves the flag as it was.
            if (currStorefront != null && selectedSupplier != null && !currStorefront.equals(selectedSupplier)  || selectedSupplier == null){
                pickupFlag = false;
            }
            return pickupFlag;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including an unavailable storefront context, reaches the caller as a
            // CommerceException.
            throw new CommerceException(e);
        }

    }

    /**
     * Returns "true" if an item is a product that is not flagged as
     * not shippable.
     */
    public boolean getShowShipBtnFlag() {
        if (this.isProduct()) {        	
        	Boolean shippable = getDataBean().getShippableFlag();
            // An unset shippable flag counts as shippable. Only an explicit false hides shipping.
            if (shippable != null && !shippable) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if the current storefront is the supplier of the LineItem, 
     * <code>false</code> otherwise
     * @return <code>true</code> if the current storefront is the supplier of the LineItem, 
     * <code>false</code> otherwise
     * @throws InquiryListAPIException when an error occurs
     */
    public boolean getIsSuppliedByCurrentStorefront() throws InquiryListAPIException {
         IRdLineItem lineItemOfInterest = this.getDataBean();
        // A minor line is judged by its parent's supplier, so all lines of a bundle give the same
        // answer.
        if(lineItemOfInterest.getParentLineKey() != null){
            lineItemOfInterest = this.lineItem.getParentLine().getDataBean();
        } 
        IStorefrontContext context = StorefrontContext.getStorefrontContext();
        Long storefrontKey = context.getCurrentStorefrontKey();
        // Calling equals on the storefront key means a null supplier key gives false, and a null
        // storefront key never matches.
        if (storefrontKey != null && storefrontKey.equals(lineItemOfInterest.getSupplierKey())) {
            return true;
        }
        return false;
    }

}
