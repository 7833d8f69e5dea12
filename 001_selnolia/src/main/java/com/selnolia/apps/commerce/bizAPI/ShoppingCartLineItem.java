/*
 * Wraps one LineItemBean of a shopping cart as an inquiry-list line item, and leaves the unit
 * price, the auxiliary prices, modifiability and line construction to subclasses. Lines form
 * major/minor trees: a line with no parent key is major, and its minors and its parent are found
 * through the owning cart's index helper, so tree lookups go through the ShoppingCart given at
 * construction. The price methods add a major line's minor prices to its own only when the config
 * flag marks it configurable but not pre-configured, and they round results with CommerceUtils.
 * Supplier prices are kept in a list that is sorted in place whenever it is read with more than
 * one entry. The product record is cached after a successful restore.
 */
package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.ICommerceSupplierPrice;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccLineItem;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.ShoppingCartBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses supply getPrice, getAuxPriceIterator, isModifiable and getShoppingCartLineItem; the
 * other methods here derive from the bean and the owning cart.
 */
public abstract class ShoppingCartLineItem implements IInquiryListLineItem {
    private static final Logger log = LogManager.getLogger(ShoppingCartLineItem.class);

    /**
     * Owning cart, set only by the two-argument constructor and used for the list key, the line
     * index and dirty propagation.
     */
    protected ShoppingCart list = null;
    /**
     * Cart data bean taken from the list; the constructor rejects a list whose data bean is null.
     */
    protected ShoppingCartBean cartBean = null;
    protected LineItemBean lineItemBean = null;
    /**
     * Cached product record, filled lazily by getIBizProduct or injected through setIBizProduct.
     */
    protected IBizProduct iBizProduct = null;
    /**
     * Supplier prices added in any order; getSupplierPrices sorts this list in place, so the
     * lowest, highest and distinct methods see it ordered.
     */
    protected ArrayList supplierPrices = new ArrayList();
    /**
     * Message bundles for the exception texts raised by the constructor, isSuperseded and
     * setIBizProduct.
     */
    protected ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
    protected ResourceBundle rbCommerceBizAPI = SelnoliaI18N.getBundle("com.selnolia.apps.commerce.bizAPI.CommerceBizAPIResourceBundle");

    /**
     * All Line Items must implement if they are modifyable or not.
     */
    abstract public boolean isModifiable() throws InquiryListAPIException;
    
    public boolean getIsModifiable() throws InquiryListAPIException {
        return isModifiable();
    }
    
    public abstract BigDecimal getPrice() throws InquiryListAPIException;
    public abstract ListIterator getAuxPriceIterator() throws InquiryListAPIException;
    
    /**
     * The order-side price defaults to the unit price; getComputedOrderPrice, getUnitSubtotal and
     * the aux subtotal walk read these order variants rather than getPrice.
     */
    public BigDecimal getOrderPrice() throws InquiryListAPIException {
        return getPrice();
    }
    
    public ListIterator getAuxOrderPriceIterator() throws InquiryListAPIException {
        return getAuxPriceIterator();
    }
    
    abstract protected ShoppingCartLineItem getShoppingCartLineItem(LineItemBean lineItemBean) throws InquiryListAPIException;
    
    /**
     * Leaves list and cartBean null, so setDirty then marks only the bean.
     */
    public ShoppingCartLineItem(final LineItemBean lineItemBean) throws InquiryListAPIException {
        this.lineItemBean = lineItemBean;
    }
    
    public ShoppingCartLineItem(final ShoppingCart list, final LineItemBean lineItemBean) throws InquiryListAPIException {
        // Both the cart and the bean are required; if either is null, the invalid-line message is
        // raised before any field is set.
        if(list == null || lineItemBean == null) throw new InquiryListAPIException(rb.getString("CMGT_E_INVALID_LINE_ITEM"));
        
        // The cart must expose a ShoppingCartBean; a null data bean raises the same message, and
        // list is assigned only after both checks pass.
        cartBean = (ShoppingCartBean) list.getDataBean();
        if(cartBean == null) throw new InquiryListAPIException(rb.getString("CMGT_E_INVALID_LINE_ITEM"));
        
        this.list = list;
        this.lineItemBean = lineItemBean;
        
    }
    
    public Long getInquiryListKey() throws InquiryListAPIException {
        return list.getKey();
    }
    
    public IInquiryList getInquiryList() throws InquiryListAPIException {
        return list;
    }
    
    public Long getKey() throws InquiryListAPIException {
        return lineItemBean.getLineKey();
    }
    
    public Long getParentKey() throws InquiryListAPIException {
        return lineItemBean.getParentLineKey();
    }
    
    public boolean isConfigurable() throws InquiryListAPIException {
        // Flags Y, R and P count as configurable; a null flag or any other value does not.
        String configFlag = lineItemBean.getConfigFlag();
        if(configFlag == null) return false;
        if ( !(configFlag.equals("Y") || configFlag.equals("R") || configFlag.equals("P")) ) return false;
        return true;
    }
    
    public boolean isPreConfigured() throws InquiryListAPIException {
        // Only flag P is pre-configured, and a P line is also configurable and configured.
        String configFlag = lineItemBean.getConfigFlag();
        if(configFlag != null && configFlag.equals("P")) return true;
        return false;
    }
    
    public boolean isConfigured() throws InquiryListAPIException {
        // Y and P count as configured, so a line flagged R is configurable but not configured.
        String configFlag = lineItemBean.getConfigFlag();
        if(configFlag == null) return false;
        if ( !(configFlag.equals("Y") || configFlag.equals("P")) ) return false;
        return true;
    }
    
    
    public boolean isConfigurableNotPCP() throws InquiryListAPIException {
        // True for Y and R lines; these are the lines whose minors add to their own price in the
        // subtotal methods.
        return (isConfigurable() && !isPreConfigured());
    }
    
    // interface method
    public Vector getMinorLines() throws InquiryListAPIException {
        // Minor lines come from the cart index, keyed by this line's key; the method returns a
        // copy when the index has an entry and an empty Vector otherwise, so callers never get
        // null.
        Vector vecMinors = new Vector();

        ArrayList minorLines = list.getIndexHelper().getMinorLinesForMajorLine(getKey());
        if(minorLines != null)
            return new Vector(minorLines);
        
        return vecMinors;
    }
    
    public boolean isSuperseded() throws InquiryListAPIException {
        try {
            // Restores the product, or reuses the cached one; a non-product line or a failed
            // restore gives null, which raises the bad-product-id error.
            IBizProduct skuBean = getIBizProduct();
            if(skuBean==null) throw new CommerceException(rbCommerceBizAPI.getString("CMGT_E_BAD_PRODUCT_ID"));
            
            // Supersession is read only for a product that is not effective now; an effective
            // product reports false whatever its stored flag says.
            boolean superseded = false;

            /* NOTE: isSuperseded on the bizProduct is "persistent" setting
             * while isEffective() uses the current date and
             * has dates set to determine is product is effective now
             * confused if we check isEffective()... but hint: it means can I order now
             * so obscured the fact that we are checking supersession
             */
            if(!skuBean.isEffective())
                superseded = skuBean.getIsSuperseded();

            return superseded;
        } catch (ICCException e) {
            // Wraps checked product errors into the list API exception.
            throw new InquiryListAPIException(e);
        }
    }
    
    public boolean isProduct() {
        // A null line type counts as a product; this is false only for a non-null type other than
        // PRODUCT.
        Long lineType = lineItemBean.getLineType();
        if(lineType!=null && lineType.compareTo(ICommerceConstants.PRODUCT)!=0)
            return false;
        
        return true;
    }
    
    public boolean isExternalProduct() {
        // Unlike isProduct, a null line type is not treated as external.
        Long lineType = lineItemBean.getLineType();
        if(lineType!=null && lineType.compareTo(ICommerceConstants.EXTERNAL_PRODUCT)==0)
            return true;
        
        return false;
    }
    
    public boolean isCoupon() {
        Long lineType = lineItemBean.getLineType();
        if(lineType!=null && lineType.compareTo(ICommerceConstants.COUPON)==0)
            return true;
        
        return false;
    }
    
    // interface method
    public boolean verifySKUValidity() throws InquiryListAPIException {
        try {
            
            // Non-product lines, and minor lines whose parent is not a configurable non-PCP line,
            // count as valid without calling the validator; for example, a minor under a P-flagged
            // parent returns true straight away.
            if(!isProduct() || (!isMajorLine() && !isMinorLineOfConfigurationNotPCP()))
                return true;

            // The validator comes from the object manager; the price check is off, so only the
            // product side of the line is validated.
            ICommerceProductValidation productValidate = (ICommerceProductValidation) OMWrapper.getObject(ICommerceProductValidation.class); 
            boolean doPriceCheck = false;
            boolean result = productValidate.validateLine(this, doPriceCheck);
            return result;

        } catch (com.selnolia.api.exception.ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }
    
    // interface method
    public boolean verifySKUValidity(final boolean validateConfigs) throws InquiryListAPIException {
        try {
            
            // Uses the same skip rule as the no-argument form; validateConfigs is passed through
            // to the validator unchanged.
            if(!isProduct() || (!isMajorLine() && !isMinorLineOfConfigurationNotPCP()))
                return true;

            ICommerceProductValidation productValidate = (ICommerceProductValidation) OMWrapper.getObject(ICommerceProductValidation.class);

            boolean doPriceCheck = false;
            boolean result = productValidate.validateLine(this, doPriceCheck, validateConfigs);
            return result;

        } catch (com.selnolia.api.exception.ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }
    
    // interface method
    public boolean isMajorLine() throws InquiryListAPIException {
        // A line is major exactly when it has no parent key, so this test depends only on the
        // bean.
        Long parentLineKey = getParentKey();
        if (parentLineKey == null) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks to see if the line item is a minor line item of a configuration, regardless
     * of whether the parent line item is product based or not.
     * @return
     * @throws InquiryListAPIException
     */
    public boolean isMinorLineOfConfiguration() throws InquiryListAPIException {
        // Looks up the parent through the cart index; a major line, or a parent key missing from
        // the index, gives false.
        ShoppingCartLineItem parentLine = (ShoppingCartLineItem) getParentLine();
        if (parentLine == null) {
            return false;
        }
        if (parentLine.isConfigurable()) {
            return true;
        }
        return false;
    }
    
    // interface method: returns true for minor line items of a configurable parent
    // NOT returning true for items that belong to a PRE-CONFIGURED parent.
    public boolean isMinorLineOfConfigurationNotPCP() throws InquiryListAPIException {
        // Same lookup, but a P-flagged parent does not count, because isConfigurableNotPCP
        // excludes it.
        ShoppingCartLineItem parentLine = (ShoppingCartLineItem)getParentLine();
        if(parentLine == null) return false;

        if (parentLine.isConfigurableNotPCP())
            return true;

        return false;
    }
    
    // interface method
    public IInquiryListLineItem getParentLine() throws InquiryListAPIException {
        if (isMajorLine()) {
            return null;
        } else {
            Long lParentKey = getParentKey();
            // The index of all lines is keyed by line key; a parent key that is not in it yields
            // null.
            IInquiryListLineItem parentLine = (IInquiryListLineItem) list.getIndexHelper().getIndexOfAllLines().get(lParentKey);
            
            return parentLine;
        }
    }
    
    // interface method
    public BigDecimal getComputedPrice() throws InquiryListAPIException {
        // Unit price times quantity, rounded to the extended-price precision; for example, 2.50 ×
        // 3 gives 7.50. A null price or a null quantity gives null.
        Long quantity = lineItemBean.getQuantity();
        BigDecimal price = getPrice();
        if(quantity!=null && price!=null) {
            price = price.multiply(new BigDecimal(quantity.longValue()));
            price = CommerceUtils.roundDecimalToExtPricePrecision(price);
            return price;
        }
        return null;
    }
    
    public BigDecimal getComputedOrderPrice() throws InquiryListAPIException {
        // Same calculation as getComputedPrice, applied to the order price.
        Long quantity = lineItemBean.getQuantity();
        BigDecimal price = getOrderPrice();
        if(quantity!=null && price!=null) {
            price = price.multiply(new BigDecimal(quantity.longValue()));
            price = CommerceUtils.roundDecimalToExtPricePrecision(price);
            return price;
        }
        return null;
    }
    
    public BigDecimal getListPriceSubtotal() throws InquiryListAPIException {
        // Starts from this line's own price; non-configurable and pre-configured lines return it
        // unchanged.
        BigDecimal totalListPrice = getPrice();

        if (isConfigurable() == false) {
            return totalListPrice;
        }
        // NOT adding MINORS to pre-configured major line price
        if (isPreConfigured()) {
            return totalListPrice;
        }
        Vector vMinorLines = getMinorLines();
        ShoppingCartLineItem li;
        if (vMinorLines == null)
            return totalListPrice;
        
        int noLineItems = vMinorLines.size();
        for (int i = 0; i < noLineItems; i++) {
            li = (ShoppingCartLineItem) vMinorLines.elementAt(i);
            
            // Minor prices are added as unit prices, with no quantity applied; a null minor price
            // is skipped, and a null starting total stays null. For example, a major line at 100
            // with minors at 20 and 5 gives 125.
            BigDecimal minorListPrice = li.getPrice();
            if (minorListPrice != null && totalListPrice != null)
                totalListPrice = totalListPrice.add(minorListPrice);
        }
        return totalListPrice;
    }
    
    /**
     * Adds this line's order aux prices into the caller's map, keyed by price type code, then
     * recurses into the minors of a configurable non-PCP line, so one map collects totals for the
     * whole tree.
     */
    public void updateUnitAuxPriceSubtotals(final Map unitAuxPriceSubtotals) throws InquiryListAPIException {
        ListIterator auxPriceIter = getAuxOrderPriceIterator();
        if (auxPriceIter != null) {
            while (auxPriceIter.hasNext()) {
                IDataLineItemAuxPrice auxPrice = (IDataLineItemAuxPrice) auxPriceIter.next();
                BigDecimal price = auxPrice.getPrice();
                Long priceTypeCode = auxPrice.getPriceTypeCode();
                BigDecimal currentTotal = (BigDecimal) unitAuxPriceSubtotals.get(priceTypeCode);
                
                // The first price of a type seeds its entry, and later prices add to it; for
                // example, a map holding 5 for a type plus an aux price of 2 of that type leaves
                // 7.
                if (currentTotal == null)
                    currentTotal = price;
                else
                    currentTotal = currentTotal.add(price);
                
                unitAuxPriceSubtotals.put(priceTypeCode, currentTotal);
            }
        }
        
        // Minors are visited only for configurable lines that are not pre-configured, the same
        // rule getListPriceSubtotal uses.
        if (isConfigurable() == false)
            return;
        
        // NOT adding aux price for pre-configured products
        if (isPreConfigured()) 
            return;
        
        Vector vMinorLines = getMinorLines();
        if (vMinorLines == null)
            return;
        
        int noLineItems = vMinorLines.size();
        for (int i = 0; i<noLineItems; i++) {
            ShoppingCartLineItem li = (ShoppingCartLineItem) vMinorLines.elementAt(i);
            li.updateUnitAuxPriceSubtotals(unitAuxPriceSubtotals);
        }
        
    }
    
    public BigDecimal getUnitSubtotal() throws InquiryListAPIException {
        // Price of one configured unit: the major order price plus, for each minor, its order
        // price times the minor quantity per major unit.
        BigDecimal price = getOrderPrice();
        Long adjustmentFactor = lineItemBean.getQuantity();
        
        // A null price, a null quantity or a zero quantity returns null, so the division below
        // never sees zero.
        if(price==null || adjustmentFactor==null || adjustmentFactor.longValue()==0L)
            return null;
        
        // adjust price for configuration
        if (isConfigurable() && !isPreConfigured()) {
            Vector minorLines = getMinorLines();
            if(minorLines != null) {
                int numbMinorLines = minorLines.size();
                for (int i = 0; i < numbMinorLines; i++) {
                    ShoppingCartLineItem minorLine = (ShoppingCartLineItem) minorLines.elementAt(i);
                    BigDecimal minorLineUnitPrice = minorLine.getOrderPrice();
                    Long minorLineQty = minorLine.getDataBean().getQuantity();
                    if (minorLineUnitPrice != null && minorLineQty != null ) {
                        // A minor's quantity covers all major units, so it is divided back to one
                        // unit with long division. For example, major quantity 3 and minor
                        // quantity 6 at 10.00 adds 2 × 10.00 = 20.00, and minor quantity 7 also
                        // gives 2.
                        Long deRatioedQty = minorLineQty.longValue() / adjustmentFactor.longValue();
                        BigDecimal minorLineSingleConfigUnitPrice = minorLineUnitPrice.multiply(new BigDecimal(deRatioedQty.doubleValue()));
                        price = price.add(minorLineSingleConfigUnitPrice);
                    }
                }
            }
            // Rounding happens only on the configured path; a plain line returns its order price
            // as it is.
            price = CommerceUtils.roundDecimalToExtPricePrecision(price);
        }
        
        return price;
    }
    
    public BigDecimal getSubtotal() throws InquiryListAPIException {
        // Unit subtotal times quantity, rounded; for example, 120.00 × 3 gives 360.00. The result
        // is null when either value is missing.
        BigDecimal unitSubtotal = getUnitSubtotal();
        Long quantity = lineItemBean.getQuantity();
        if(unitSubtotal!=null && quantity!=null) {
            BigDecimal subTotal = unitSubtotal.multiply(new BigDecimal(quantity.doubleValue()));
            subTotal = CommerceUtils.roundDecimalToExtPricePrecision(subTotal);
            return subTotal;
        }
        return null;
    }
    
    public IAccLineItem getDataBean() {
        return lineItemBean;
    }
    
    public String getDescription() {
        // Product lines, including those with a null line type, show the catalog description;
        // other lines show their own description.
        if(isProduct()) {
            return lineItemBean.getCatalogDescription();
        }
        
        return lineItemBean.getDescription();
    }
    
    public String getName() {
        // Uses the same split: product lines give the product name, and other lines give their
        // line name.
        if(isProduct()) {
            return lineItemBean.getName();
        }
        
        return lineItemBean.getLineName();
    }
    
    public void setDirty(boolean dirty) throws InquiryListAPIException {
        try {
            // Clearing the flag touches only this bean; setting it also marks the owning list
            // dirty when there is one.
            lineItemBean.setDirty(Boolean.valueOf(dirty));
            if (list != null && dirty == true)
                list.setDirty(dirty);
            
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }
    
    public boolean isDirty() {
        try {
            // A null flag counts as clean; any exception is logged at info level and also reported
            // as clean.
            Boolean dirty = getDataBean().getDirty();
            if (dirty == null || dirty == false)
                return false;
            
            return true;
        } catch (Exception e) {
            log.info(e.getMessage());
        }
        
        return false;
    }
    
    public boolean isPriceSaved() {
        // A missing save-price flag counts as not saved.
        Boolean saved = lineItemBean.getSavePriceFlag();
        
        if (saved != null)
            return saved.booleanValue();
        
        return false;
    }
    
    public boolean isPricingError() {
        Long statusCode = lineItemBean.getCartLinePricingStatusCode();
        boolean bPricingError = false;
        // True when a status code is present and non-zero; a null or zero code means no pricing
        // error. The product and quantity status checks below use the same test.
        if (statusCode != null && (statusCode == null || statusCode.longValue() != 0)) {
            bPricingError = true;
        }
        else
            bPricingError = false;
        
        return bPricingError;
        
    }
    
    public boolean getIsInvalidProduct() {
        Long statusCode = getDataBean().getCartLineProductStatusCode();
        boolean bInvalidProduct = false;
        if (statusCode != null && (statusCode == null || statusCode.longValue() != 0)) {
            bInvalidProduct = true;
        }
        else
            bInvalidProduct = false;
        
        return bInvalidProduct;
    }
    
    public IBizProduct getIBizProduct() throws InquiryListAPIException {
        try {
            // Non-product lines never get a product record.
            if(!isProduct()) return null;
            
            if(iBizProduct==null) {
                // On first use, looks up a fresh product object by interface name and restores it
                // by the line's SKU; later calls reuse it.
                iBizProduct = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
                
                iBizProduct.setProductID(getDataBean().getSKU());
                // A failed restore logs the SKU and leaves the cache empty, so the next call tries
                // the restore again.
                if(!(iBizProduct.restoreAndReturnBoolean())) {
                    log.error("Could not restore Product " + getDataBean().getSKU());
                    iBizProduct = null;
                    return null;
                }
            }
            
            return iBizProduct;
        } catch (com.selnolia.api.exception.ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }
    
    public void setIBizProduct(final IBizProduct iBizProduct) throws InquiryListAPIException {
        // Does nothing for non-product lines; null clears the cache, so getIBizProduct restores
        // again on its next call.
        if(!isProduct()) return;
        if(iBizProduct==null) {
            this.iBizProduct = iBizProduct;
            return;
        }
        
        // A product is accepted only when its id equals this line's SKU; a null or different id
        // raises the bad-product-id error and leaves the cache unchanged.
        String sku = iBizProduct.getProductID();
        if(sku!=null && sku.equals(getDataBean().getSKU()))
            this.iBizProduct = iBizProduct;
        else
            throw new InquiryListAPIException(rbCommerceBizAPI.getString("CMGT_E_BAD_PRODUCT_ID"));
    }
    
    
    public boolean getIsPriceIncluded() {
        try {
            // True for minor lines except those under a configurable non-PCP parent; a lookup
            // error gives false.
            return !isMajorLine() && ! isMinorLineOfConfigurationNotPCP();
        } catch (Exception e) {
            return false;
        }
        
    }
    
    public ICommerceSupplierPrice getLowestPrice() {
        // Returns the first entry of the sorted list, or null when no price was added.
        ArrayList supplierPrices = getSupplierPrices();
        int count = supplierPrices.size();
        if (count == 0)
            return null;
        else
            return (ICommerceSupplierPrice) supplierPrices.get(0);
    }
    
    public ICommerceSupplierPrice getHighestPrice() {
        // Returns the last entry of the sorted list, or null when it is empty.
        ArrayList supplierPrices = getSupplierPrices();
        int count = supplierPrices.size();
        if (count == 0)
            return null;
        else
            return (ICommerceSupplierPrice) supplierPrices.get(count - 1);
    }
    
    /**
     * Get count supplier prices, including potential duplicates
     */
    public int getSupplierCount() {
        ArrayList supplierPrices = getSupplierPrices();
        // Counts every added price, including repeats.
        return supplierPrices.size();
    }
    
    /**
     * Get count distinct supplier prices, without duplicates
     */
    public int getDistinctSupplierCount() {
        return getDistinctSupplierPrices().size();
    }

    public ArrayList getDistinctSupplierPrices() {
        // A list of zero or one entry is returned as the field itself; longer lists produce a new
        // list.
        ArrayList supplierPrices = getSupplierPrices();
        int count = supplierPrices.size();
        if (count <= 1) {
            return supplierPrices;
        } else {
            ArrayList distinctSupplierPrices = new ArrayList();
            ICommerceSupplierPrice iCommerceSupplierPrice1 = (ICommerceSupplierPrice) supplierPrices.get(0);
            distinctSupplierPrices.add(iCommerceSupplierPrice1);
            ICommerceSupplierPrice iCommerceSupplierPrice2;
            for (int i=1; i<count; i++) {
                iCommerceSupplierPrice2 = (ICommerceSupplierPrice) supplierPrices.get(i);
                // Each price is compared only with the entry just before it, so an equal price is
                // dropped when sorting has placed it beside its twin; for example, A, A, B gives
                // A, B.
                if (!(iCommerceSupplierPrice2.equals(iCommerceSupplierPrice1)))
                    distinctSupplierPrices.add(iCommerceSupplierPrice2);
                iCommerceSupplierPrice1 = (ICommerceSupplierPrice) supplierPrices.get(i);
            }
            return distinctSupplierPrices;
        }
    }
    
    public boolean getIsSupplierSelected() throws InquiryListAPIException {
        return (getSelectedSupplier() != null);
    }
    
    public Long getSelectedSupplier() throws InquiryListAPIException {
        // A minor line reports its parent's supplier key; a minor whose parent is not in the index
        // gives null.
        if (isMajorLine())
            return getDataBean().getSupplierKey();
        else {
            IInquiryListLineItem parentLine = getParentLine();
            if (parentLine != null)
                return parentLine.getDataBean().getSupplierKey();
            else
                return null;
        }
    }
    
    public void addSupplierPrice(final ICommerceSupplierPrice iCommerceSupplierPrice) {
        // Appends without removing duplicates; getSupplierPrices fixes the order later.
        supplierPrices.add(iCommerceSupplierPrice);
    }
    
    public ArrayList getSupplierPrices() {
        // Sorts the field in place with a comparator bound to this line, so every reader sees the
        // same order; a list of one entry or none is left as is.
        if (supplierPrices.size() > 1) {
            Collections.sort(supplierPrices, new SupplierPriceComparator(this));
        }
        return supplierPrices;
    }
    
    public boolean getIsPriceExpired() throws InquiryListAPIException {
        return true;
    }
    
    public boolean getIsOrderable() throws InquiryListAPIException {
        return true;
    }
    
    public ICommerceSupplierPrice getSupplierPrice(final Long supplierKey) {
        // Scans the sorted list and returns the first price whose supplier key equals the given
        // key, or null if none matches.
        ArrayList supplierPrices = getSupplierPrices();
        int count = supplierPrices.size();
        if (count <= 0)
            return null;
        
        ICommerceSupplierPrice iCommerceSupplierPrice;
        Long key;
        for (int i=0; i<count; i++) {
            iCommerceSupplierPrice = (ICommerceSupplierPrice) supplierPrices.get(i);
            key  = iCommerceSupplierPrice.getSupplierKey();
            if (key.equals(supplierKey))
                return iCommerceSupplierPrice;
            
        }
        return null;
    }
    
    public boolean getIsInvalidQuantity() {
        Long statusCode = getDataBean().getCartLineQuantityStatusCode();
        boolean bInvalidQuantity = false;
        if (statusCode != null && (statusCode == null || statusCode.longValue() != 0)) {
            bInvalidQuantity = true;
        }
        else
            bInvalidQuantity = false;
        
        return bInvalidQuantity;
    }
    
    public void clearTransientAuxPrices() {
        // Does nothing unless the aux-price business-rule preference is on; it defaults to off.
        boolean enableAuxPrice = LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false);

        if (enableAuxPrice) {
            // aux_list_price

            ListIterator priceIter = lineItemBean.getLineItemAuxListPriceIterator();
            // Removes each entry through its iterator, emptying the aux list prices first and then
            // the transient aux base prices.
            while(priceIter.hasNext()) {
                priceIter.next();
                priceIter.remove();
            }
            
            //aux_base_price_transient
            priceIter = lineItemBean.getLineItemAuxBasePriceTransientIterator();
            while(priceIter.hasNext()) {
                priceIter.next();
                priceIter.remove();
            }
        }
    }

    public boolean getIsServiceItem() throws InquiryListAPIException {
        // A null or zero service flag means the line is not a service item.
        Long serviceFlag = lineItemBean.getServiceFlag();
        if(serviceFlag == null || serviceFlag.intValue() == 0)
            return false;
        
        return true;
    }
    
    public boolean hasServiceContractibleItem(final boolean recurse) throws InquiryListAPIException {
        // A line with a maintenance model key is contractible at once; otherwise, when recurse is
        // set, a minor at any depth that has one makes this line contractible.
        if(lineItemBean.getServiceMaintenanceModelKey() != null)
           return true;
        else if(recurse) {
            // if the item has a lower line item with MaintModelKey then the can contract this item
            Vector minorLines = getMinorLines();
            if(minorLines != null && minorLines.size() > 0) {
                for(int i=0; i < minorLines.size(); i++) {
                    IInquiryListLineItem minorLineItem = (IInquiryListLineItem)minorLines.get(i);
                    if(minorLineItem.hasServiceContractibleItem(recurse))
                        return true;
                }
            }
        }
        
        return false;
    }

    public boolean getIsShippableLine() throws InquiryListAPIException {
        // An explicit separately-shipped flag decides; without it, only major lines count as
        // shippable.
        Boolean separatelyShipped = lineItemBean.getSeparatelyShipped();
        if(separatelyShipped != null)
            return separatelyShipped.booleanValue();
        
        return isMajorLine();
    }
    
    public boolean getIsReturnableLine() throws InquiryListAPIException {
        // A line is returnable when it is shippable and not a service item.
        if(getIsShippableLine() && !getIsServiceItem())
            return true;
        
        return false;
    }
    
    //-- Checks to see if line will be shipped ? check shippable flag, sep flag, ship option ...
    public boolean getIsShipped() throws InquiryListAPIException {
        // A shippable flag of false rules out shipping before any other check.
        Boolean shippableFlag = getDataBean().getShippableFlag();    
        if((shippableFlag != null) && (shippableFlag == false))
            return false;

        Boolean sship = getDataBean().getSeparatelyShipped();
        // When the separately-shipped flag is set, whether true or false, the line counts as
        // shipped; otherwise the ship option decides.
        if(isMajorLine()) {
            if(sship == null) {
                Long optionCode = getDataBean().getLineOptionCode();
                // A major line ships when it has no option code or its code equals SHIP_OPTION.
                if(optionCode != null && (OrderInquiryListLineItemPresentationBean.SHIP_OPTION.compareTo(optionCode) != 0))
                    return false;
                
                return true;
            }
            return true;
        } else {
            if(sship == null) {
                Long parentcode;
                // A minor line without the separately-shipped flag follows its parent's option
                // code by the same rule.
                parentcode = getParentLine().getDataBean().getLineOptionCode();
                if(parentcode != null && (OrderInquiryListLineItemPresentationBean.SHIP_OPTION.compareTo(parentcode) != 0))
                    return false;
                
                return true;
            }    
            return true;
        }
    }
}
