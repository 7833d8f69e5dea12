package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIndices;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIterator;
import com.selnolia.api.apps.commerce.IInquiryListPresentation;
import com.selnolia.api.apps.commerce.IRdInquiryList;
import com.selnolia.api.apps.commerce.IRouteStatusConstants;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dcm.entitlement.AccessControlAPI;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.CommerceNoteListBean;
import com.selnolia.bean.simple.IAccLineItem;
import com.selnolia.bean.simple.IAccShoppingCart;
import com.selnolia.bean.simple.IRdCommerceNoteList;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.ShoppingCartBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract read side of a shopping cart or inquiry list, backed by cartBean. Subclasses supply
 * line iteration, real pricing, presentation and cart lookup. Line lookups go through the lazily
 * built index helper, and configurations are cached in the dirty and written tables.
 */
public abstract class ShoppingCartRead implements IRdInquiryList {

	private static final Logger log = LogManager.getLogger(ShoppingCartRead.class);
	// how long do we make the horizontal line in the download list
	protected int DOWNLOAD_LIST_HOR_LINE_LENGTH = 101;
	/**
	 * This bundle must stay declared above the header fields below, because their initializers
	 * read it in textual order. Moved lower, it would still be null there and construction would
	 * fail. ResourceBundle.getString throws MissingResourceException for a missing key, so one
	 * absent header key also fails construction.
	 */
	protected ResourceBundle rbCommerceBizAPI = SelnoliaI18N.getBundle("com.selnolia.apps.commerce.bizAPI.CommerceBizAPIResourceBundle");
	protected ResourceBundle CommerceBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
	protected String szSpace = " ";
	protected String szHyphen = "-";

	// headers for the download list
	protected String szProductIDHeader = rbCommerceBizAPI.getString("PRODUCT_ID");
	protected String szDescriptionHeader = rbCommerceBizAPI.getString("DESCRIPTION");
	protected String szListPriceHeader = rbCommerceBizAPI.getString("LIST_PRICE");
	protected String szQuantityHeader = rbCommerceBizAPI.getString("QUANTITY");
	protected String szExtendedPriceHeader = rbCommerceBizAPI.getString("EXTENDED_PRICE");
	protected String szConfigurationSubtotalHeader = rbCommerceBizAPI.getString("CONFIGURATION_SUBTOTAL");
	protected String szCartTotalHeader = rbCommerceBizAPI.getString("LIST_TOTAL");
	protected String szIndent = rbCommerceBizAPI.getString("INDENT");
	protected String szIncludedHeader = rbCommerceBizAPI.getString("INCLUDED");
	protected String szListHeader = rbCommerceBizAPI.getString("LIST_ID");
	protected String szListNameHeader = rbCommerceBizAPI.getString("LIST_NAME");
	protected String szSupplierHeader = rbCommerceBizAPI.getString("SUPPLIER");

	protected static final int LEFT = 0;
	protected static final int RIGHT = 1;

	protected BigDecimal configPrice = null;
	protected BigDecimal totalPrice = null;

	// configurations held in memory while the cart is being modified,
	// keyed by line key
	protected Hashtable dirtyConfigurations = null;
	/**
	 * Checked in getConfiguration only after dirtyConfigurations. It is keyed by line key in the
	 * same way.
	 */
	protected Hashtable writtenConfigurations = null;
	protected Vector deadConfigurations = null;
	/**
	 * Holds PricingActionRecord entries, which are split by rule category in getDiscountVector and
	 * getShipDiscountVector.
	 */
	protected Vector discountVector = null;
	protected ShoppingCartBean cartBean = null;
	// index helper for looking up line items by line key
	protected IInquiryListLineItemIndices indexHelper = null;

	public abstract int getInquiryListType();

	protected abstract BigDecimal getRealPriceForLine(LineItemBean lineItem) throws InquiryListAPIException;

	public abstract IInquiryListPresentation getPresentationBean(boolean flag) throws InquiryListAPIException;

	protected abstract ShoppingCartLineItemIterator getShoppingCartLineItemIterator(ListIterator iter);

	protected abstract ListIterator getAllLineItemBeans() throws InquiryListAPIException;

	/**
	 * Get all line items that are contained in this shopping cart as an array.
	 * The array itself does not imply any kind of ordering.
	 * To get an ordered list, use getAllLineItems() which returns an iterator.
	 * or getMajorLineItems().
	 * 
	 * @return
	 *         an array of line items, or null if no line items exist
	 */
	public LineItemBean[] getLinesList() throws InquiryListAPIException {
		// The array is sized from the bean's stored line count, not from the iterator. Zero lines
		// give null here, unlike getArrayOfAllLines, which gives an empty array.
		int lineCount = getLineItemCount();
		if (lineCount > 0) {
			LineItemBean[] lineItems = new LineItemBean[lineCount];
			ListIterator iter = getAllLineItemBeans();
			int i = 0;
			while (iter.hasNext()) {
				LineItemBean lineItem = (LineItemBean) iter.next();
				lineItems[i] = lineItem;
				i++;
			}
			return lineItems;
		} else {
			return null;
		}
	}

	/**
	 * getAllLineItems() returns iterator and cannot be used by code that requires an array
	 * return an array of ALL lines (both major and minor).
	 * 
	 * @return
	 *         an array of line items, empty if no line items exist
	 */
	public IInquiryListLineItem[] getArrayOfAllLines() throws InquiryListAPIException {
		// Order follows getAllLineItems: each major product line followed by its minors, then the
		// coupon lines.
		ArrayList allLines = new ArrayList();
		ListIterator iter = getAllLineItems();
		while (iter.hasNext()) {
			IInquiryListLineItem lineItem = (IInquiryListLineItem) iter.next();
			allLines.add(lineItem);
		}
		return (IInquiryListLineItem[])allLines.toArray(new IInquiryListLineItem[allLines.size()]);
	}

	/**
	 * Finds the line item in the shopping cart for the given line item bean.
	 */
	public abstract IInquiryListLineItem getLineItem(LineItemBean pb) throws InquiryListAPIException;

	// get the cart for the given key
	protected abstract ShoppingCartRead getCart(Long partnerKey) throws InquiryListAPIException;

	// lazily creates the index helper for this cart
	public IInquiryListLineItemIndices getIndexHelper() throws InquiryListAPIException {
		try {
			// The helper is created once per instance and cached, with this cart passed to the
			// factory. Later calls reuse it.
			if (indexHelper == null) {
				indexHelper = (IInquiryListLineItemIndices) OMWrapper.getObject(IInquiryListLineItemIndices.class, this);
			}
			return indexHelper;
		} catch (ICCException e) {
			throw new InquiryListAPIException(e);
		}
	}

	// returns the beans of the given major lines, each followed by the
	// beans of its minor lines
	protected LineItemBean[] getLineItemBeansForMajorAndItsMinors(Long[] lineKeys) throws InquiryListAPIException {
		// A null input gives null, and an empty input gives an empty array. Unknown keys and keys
		// of minor lines are skipped without error, so the result can be shorter than the input.
		// Duplicate keys give duplicate beans.
		if (lineKeys == null) {
			return null;
		}
		ArrayList lines = new ArrayList();
		int lineCount = lineKeys.length;
		for (int i = 0; i < lineCount; i++) {
			IInquiryListLineItem line = getIndexHelper().getLine(lineKeys[i]);
			if ((line == null) || (!line.isMajorLine())) {
				continue;
			}
			lines.add(line.getDataBean());
			Vector v = line.getMinorLines();
			if (v == null) {
				continue;
			}
			int noMinors = v.size();
			for (int j = 0; j < noMinors; j++) {
				IInquiryListLineItem minorLine = (IInquiryListLineItem) v.get(j);
				lines.add(minorLine.getDataBean());
			}
		}
		return (LineItemBean[])lines.toArray(new LineItemBean[lines.size()]);
	}

	protected LineItemBean getLineItemBean(Long lineKey) {
		// Any failure, including getLine returning null for an unknown key, is logged and turned
		// into a null return.
		try {
			return (LineItemBean) getIndexHelper().getLine(lineKey).getDataBean();
		} catch (Exception e) {
			log.error(e.toString()); // might have a null pointer
			return null;
		}
	}

	// this is the main method to get lineitems by line key
	public IInquiryListLineItem getLineItem(Long lLineKey) throws InquiryListAPIException {
		return getIndexHelper().getLine(lLineKey);
	}

	/**
	 * return a line item based on the coupon ID passed from the cart screen
	 */
	public IInquiryListLineItem getCouponLineItem(String couponID) throws InquiryListAPIException {
		// The match is an exact, case-sensitive comparison of the line name with the coupon ID.
		// The first match in sorted order wins, and lines with no name never match.
		ArrayList coupons = getIndexHelper().getSortedListOfMajorCouponLines();
		if (coupons == null) {
			return null;
		}
		Iterator iter = coupons.iterator();
		while (iter.hasNext()) {
			IInquiryListLineItem coupon = (IInquiryListLineItem) iter.next();
			String name = coupon.getName();
			if ((name != null) && (name.equals(couponID))) {
				return coupon;
			}
		}
		return null;
	}

	/**
	 * Return true if the shopping cart is still modifiable.
	 */
	public boolean isModifiable() {
		return true;
	}

	public void checkModifiable() throws ICCException {
	}

	public boolean isLineModifiable(LineItemBean li) {
		return true;
	}

	protected void checkReadAccess() throws InquiryListAPIException {
		User user = CommerceUtils.getCurrentUser();
		try {
			// The check throws ICCException when access is denied. It is rethrown with a localized
			// message, and the original is kept as the cause. Each check passes a different level
			// constant to checkAccess.
			AccessControlAPI.checkAccess(user, getDataBean(), 1);
		} catch (ICCException e) {
			String error = rbCommerceBizAPI.getString("CMGT_E_LIST_READ_ACCESS_DENIED");
			throw new InquiryListAPIException(error, e);
		}
	}

	protected void checkWriteAccess() throws InquiryListAPIException {
		User user = CommerceUtils.getCurrentUser();
		try {
			AccessControlAPI.checkAccess(user, getDataBean(), 2);
		}
		catch (ICCException e) {
			String error = rbCommerceBizAPI.getString("CMGT_E_LIST_WRITE_ACCESS_DENIED");
			throw new InquiryListAPIException(error, e);
		}

	}

	protected void checkDeleteAccess() throws InquiryListAPIException {
		User user = CommerceUtils.getCurrentUser();
		try {
			AccessControlAPI.checkAccess(user, getDataBean(), 8);
		}
		catch (ICCException e) {
			String error = rbCommerceBizAPI.getString("CMGT_E_LIST_DELETE_ACCESS_DENIED");
			throw new InquiryListAPIException(error, e);
		}

	}

	public Long getCurrencyCode() throws InquiryListAPIException {
		// These getters throw, rather than return null, when no cart bean is loaded.
		if (cartBean == null) {
			String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
			throw new InquiryListAPIException(error);
		}
		return cartBean.getCurrencyLookupCode();
	}

	public String getName() throws InquiryListAPIException {
		if (cartBean == null) {
			String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
			throw new InquiryListAPIException(error);
		}
		return cartBean.getName();
	}

	public Long getCustomerTypeCode() throws InquiryListAPIException {
		if (cartBean == null) {
			String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
			throw new InquiryListAPIException(error);
		}
		return cartBean.getCustomerTypeCode();
	}

	public Long getKey() throws InquiryListAPIException {
		if (cartBean == null) {
			String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
			throw new InquiryListAPIException(error);
		}
		return cartBean.getShoppingCartKey();
	}

	/**
	 * returns a ShoppingCartLineItemIterator over all major product lines,
	 * each followed by its minor lines, and then the coupon lines.
	 */
	public IInquiryListLineItemIterator getAllLineItems() throws InquiryListAPIException {
		// Only the major product and major coupon lists are used. Each minor line appears directly
		// after its major line, and coupons always come last.
		ArrayList allLines = new ArrayList();
		// get all the major lines
		ArrayList majorLines = getIndexHelper().getSortedListOfMajorProductLines();
		int count = majorLines.size();
		for (int i = 0; i < count; i++) {
			// get each major line from the list
			IInquiryListLineItem majorLine = (IInquiryListLineItem) majorLines.get(i);
			ArrayList minorLines = getIndexHelper().getMinorLinesForMajorLine(majorLine.getDataBean().getLineKey());
			allLines.add(majorLine);
			// The minor line list is used without a null check here.
			if (minorLines.size() > 0) {
				allLines.addAll(minorLines);
			}
		}
		// add coupons at end of list for cart to deal with
		ArrayList couponLines = getIndexHelper().getSortedListOfMajorCouponLines();
		allLines.addAll(couponLines);
		return getShoppingCartLineItemIterator(allLines.listIterator());
	}

	/**
	 * returns a ShoppingCartLineItemIterator that enables cycling through 
	 * all of the mainline or major lines contained in this cart.
	 */
	public IInquiryListLineItemIterator getMajorLineItems() throws InquiryListAPIException {
		ArrayList majorLines = getIndexHelper().getSortedListOfMajorLines();
		if (majorLines == null) {
			return null;
		}
		return getShoppingCartLineItemIterator(majorLines.listIterator());
	}

	/**
	 * method returns an IShoppingCartLineItemIterator that
	 * permits iteration through all the major lines that have products
	 */
	public IInquiryListLineItemIterator getMajorProductLineItems() throws InquiryListAPIException {
		ArrayList majorProductLines = getIndexHelper().getSortedListOfMajorProductLines();
		if (majorProductLines == null) {
			return null;
		}
		return getShoppingCartLineItemIterator(majorProductLines.listIterator());
	}

	/**
	 * this method returns a list iterator without wrapping it in a
	 * IShoppingCartLineItemIterator
	 */
	public ListIterator getCoupons() throws InquiryListAPIException {
		ArrayList couponLines = getIndexHelper().getSortedListOfMajorCouponLines();
		if (couponLines == null) {
			return null;
		}
		return couponLines.listIterator();
	}

	public boolean hasCoupons() throws InquiryListAPIException {
		ListIterator iter = getCoupons();
		if (iter.hasNext()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the cart's data bean.
	 */
	public IAccShoppingCart getDataInterface() {
		return getDataBean();
	}

	public IAccShoppingCart getDataBean() {
		return cartBean;
	}

	/**
	 * This method formats and returns a price passed to it with the currency
	 * the cart is in. The number is formatted based on the currency, decimal
	 * separators are added, and often the currency symbol is put in front of
	 * the number.
	 */
	protected String getPriceWithCurrency(BigDecimal price) {
		Long currencyCode = cartBean.getCurrencyLookupCode();
		return FormattingUtils.formatPrice(currencyCode, price);

	}

	/**
	 * A cart with no major lines is valid. Checking stops at the first product line with no price
	 * or a pricing error, and the whole cart is then reported invalid. Minor lines are checked
	 * only under configurable lines that are not PCP, and non-product lines at either level are
	 * ignored.
	 */
	public boolean validatePrices() throws InquiryListAPIException {
		boolean bIsValid = true;

		// Get the major lines
		ArrayList majorLines = getIndexHelper().getSortedListOfMajorLines();
		Iterator iterMajorLines = majorLines.iterator();
		while (iterMajorLines.hasNext()) {
			IInquiryListLineItem majorLine = (IInquiryListLineItem) iterMajorLines.next();

			// If the major line is not a product, then skip it
			if (!(majorLine.isProduct()) && !(majorLine.isExternalProduct())) {
				continue;
			}

			// If the price is null or has a pricing error, then the price is invalid
			BigDecimal price = majorLine.getPrice();
			if (price == null || majorLine.isPricingError()) {
				return false;
			}

			// If this is a configurable product that is not a pcp then check the minor lines
			if (majorLine.isConfigurableNotPCP()) {
				// Check each of the minor lines
				ArrayList minorLines = getIndexHelper().getMinorLinesForMajorLine(majorLine.getDataBean().getLineKey());
				if (minorLines != null) {
					Iterator iterMinorLines = minorLines.iterator();
					while (iterMinorLines.hasNext()) {
						IInquiryListLineItem minorLine = (IInquiryListLineItem) iterMinorLines.next();
						// Make sure this is a product
						if (!(minorLine.isProduct()) && !(minorLine.isExternalProduct())) {
							continue;
						}

						// Make sure the line has a price
						price = minorLine.getPrice();
						if (price == null || minorLine.isPricingError()) {
							return false;
						}
					}
				}
			}
		}
		return bIsValid;
	}

	/**
	 * Returns true if any major line is configurable but not configured.
	 */
	public boolean containsInvalidOrExpiredConfiguration() throws InquiryListAPIException {
		// An empty cart gives false.
		ArrayList majorLines = getIndexHelper().getSortedListOfMajorLines();
		Iterator iter = majorLines.iterator();
		while (iter.hasNext()) {
			IInquiryListLineItem li = (IInquiryListLineItem) iter.next();
			if (li.isConfigurable() && !(li.isConfigured())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the unit and auxiliary price subtotals of all major lines
	 * into a map.
	 */
	public Map getUnitAuxPriceSubtotals() throws InquiryListAPIException {
		// Every major line adds its own entries to the one shared map.
		HashMap unitPriceMap = new HashMap();
		ArrayList majorLines = getIndexHelper().getSortedListOfMajorLines();
		Iterator iter = majorLines.iterator();
		while (iter.hasNext()) {
			IInquiryListLineItem li = (IInquiryListLineItem) iter.next();
			li.updateUnitAuxPriceSubtotals(unitPriceMap);
		}
		return unitPriceMap;
	}

	public BigDecimal getSubtotal() throws InquiryListAPIException {
		// the totalPrice is simply a sum of the subtotals of all major lines
		BigDecimal totalPrice = new BigDecimal("0");
		ArrayList majorLines = getIndexHelper().getSortedListOfMajorLines();
		Iterator iter = majorLines.iterator();
		while (iter.hasNext()) {
			IInquiryListLineItem li = (IInquiryListLineItem) iter.next();
			BigDecimal lineItemPrice = li.getSubtotal();
			if (lineItemPrice != null) {
				totalPrice = totalPrice.add(lineItemPrice);
			}
		}
		return totalPrice;
	}

	public BigDecimal getTotal() throws InquiryListAPIException {
		// subtotal plus the cart discount, never below zero
		BigDecimal totalPrice = getSubtotal();
		// The discount is added, not subtracted, so it lowers the total only when stored as a
		// negative value. For example, subtotal 100.00 plus discount -120.00 gives -20.00, which
		// is clamped to 0.
		BigDecimal totalDiscount = getCartTotalDiscount();
		if (totalDiscount == null) {
			totalDiscount = new BigDecimal(0);
		}
		totalPrice = totalPrice.add(totalDiscount);
		// A clamped result is a fresh 0 with scale 0, not the scale of the subtotal.
		if (totalPrice.doubleValue() < 0) {
			totalPrice = new BigDecimal("0");
		}
		return totalPrice;
	}

	/**
	 * Get the total discount.
	 * 
	 * @return
	 *         The total discount.
	 * @throws InquiryListAPIException
	 * 
	 */
	public BigDecimal getCartTotalDiscount() throws InquiryListAPIException {
		// A null transient total becomes zero, so callers never get null.
		BigDecimal totalDiscount = getDataBean().getCartTotalDiscountTransient();
		if (totalDiscount == null) {
			totalDiscount = new BigDecimal(0);
		}
		return totalDiscount;
	}

	public BigDecimal getCartTotalShipDiscount() throws InquiryListAPIException {
		BigDecimal totalShipDiscount = getDataBean().getCartTotalShipDiscountTransient();
		if (totalShipDiscount == null) {
			totalShipDiscount = new BigDecimal(0);
		}
		return totalShipDiscount;
	}

	/**
	 * Test if a cart is discounted.
	 * 
	 * @return
	 *         true if discounted.
	 */
	public boolean isDiscounted() {
		// A null flag is treated as not discounted.
		Boolean discountApplied = cartBean.getDiscountAppliedFlagTransient();
		if (discountApplied != null) {
			return discountApplied.booleanValue();
		} else {
			return false;
		}
	}

	public int getLineItemCount() throws InquiryListAPIException {
		if (cartBean == null) {
			String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
			throw new InquiryListAPIException(error);
		}
		return cartBean.getLineItemCount();
	}

	/**
	 * Return the number of major line items in the cart.
	 */
	public int getMajorLineItemCount() throws InquiryListAPIException {
		return getIndexHelper().getSortedListOfMajorLines().size();
	}

	/**
	 * Return true if the cart has already been routed.
	 */
	public boolean isRouted() {
		// Either routed status counts as routed, and a null status counts as not routed.
		Long status = cartBean.getRouteStatusCode();
		if ((status != null)
				&& (status.equals(IRouteStatusConstants.ROUTED) || status.equals(IRouteStatusConstants.ROUTED_NEW))) {
			return true;
		}
		return false;
	}

	/**
	 * Helper method to determine if a line item is a major line item
	 * (parent line key is null).
	 */
	public boolean isMajorLine(IAccLineItem lib) {
		// A null line is not a major line. Otherwise a line is major exactly when it has no parent
		// line key.
		if (lib == null) {
			return false;
		}
		Long parentLineKey = lib.getParentLineKey();
		if (parentLineKey == null) {
			return true;
		}
		return false;
	}

	/**
	 * Get the container for the configuration representing the given line item.
	 * If the line item has no configuration, return null instead
	 */
	public ILineItemContainer getConfiguration(Long lineKey) throws InquiryListAPIException {
		// Lookup order is the in-memory dirty configurations, then the written configurations,
		// then a restore from the line's stored configuration key. Unsaved edits therefore win
		// over saved copies. A restored container is not put into either table, so each call that
		// reaches this point restores again.
		try {
			if (lineKey == null) {
				return null;
			}
			if (dirtyConfigurations != null) {
				// first check in the dirty configurations object for the config
				// that is in memory now
				ILineItemContainer lineItemContainer = (ILineItemContainer) dirtyConfigurations.get(lineKey);
				if (lineItemContainer != null) {
					return lineItemContainer;
				}
			}
			if (writtenConfigurations != null) {
				// now we check in the written configurations object
				ILineItemContainer lineItemContainer = (ILineItemContainer) writtenConfigurations.get(lineKey);
				if (lineItemContainer != null) {
					return lineItemContainer;
				}
			}
			// if we did not find the configuration in memory
			// we now do a restore
			LineItemBean lib = getLineItemBean(lineKey);
			if (lib == null) {
				return null;
			}
			// A line without a configuration key has no configuration, so null is returned.
			Long configurationKey = lib.getConfigurationKey();
			if (configurationKey == null) {
				return null;
			}
			IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
			ILineItemContainer lineItemContainer = configuredItem.restore(configurationKey);
			return lineItemContainer;
		} catch (SelnoliaException e) {
			String error = rbCommerceBizAPI.getString("CMGT_E_INVALID_CONFIG_ON_SYSTEM");
			throw new InquiryListAPIException(error, e);
		}
	}

	/**
	 * Get the configuration for a give line item and also set prices such as
	 * price (UnitCost) and auxiliary prices on the configuration
	 */
	public ILineItemContainer getConfigurationAndUpdatePrices(Long lineItemKey) throws InquiryListAPIException {
		// Prices are copied from the cart onto the configuration on every call, so the
		// configuration reflects current cart prices. A configuration with no line items is
		// returned as is, with only a warning logged.
		ILineItemContainer configuration = getConfiguration(lineItemKey);
		if (configuration == null) {
			return null;
		} else {
			ArrayList configLineItemArrayList = configuration.getAllLineItems();
			if ((configLineItemArrayList == null) || configLineItemArrayList.size() == 0) {
				log.warn("Skipping mapping of prices for configuration on cart line " + lineItemKey
						+ " because configuration currently has no line items");
				return configuration;
			} else {
				// get the cart line item
				IInquiryListLineItem lineItem = getLineItem(lineItemKey);
				// The configuration key is used only to build the error message if a copy fails.
				Long configKey = lineItem.getDataBean().getConfigurationKey();
				// get the major line and update pricing
				copyPriceFromOrderLineToConfigLine(lineItem, configuration, configKey);
				// get the minor lines and update pricing
				Vector minorLines = lineItem.getMinorLines();
				for (int i = 0; i < minorLines.size(); i++) {
					IInquiryListLineItem minorLine = (IInquiryListLineItem) minorLines.get(i);
					copyPriceFromOrderLineToConfigLine(minorLine, configuration, configKey);
				}
				// lock the price of the root item so it keeps the copied prices
				ILineItem rootItem = configuration.getMajorLineItem();
				rootItem.setIsPriceLocked(true);
				return configuration;
			}
		}
	}

	protected void copyPriceFromOrderLineToConfigLine(IInquiryListLineItem cartLineItem, ILineItemContainer lineItemContainer,
			Long configurationKey) throws ServiceContractAPIException {
		// The configuration line is found by the cart line's own key, so configuration lines must
		// share keys with cart lines. Any failure, including no matching configuration line,
		// becomes a ServiceContractAPIException whose message carries both the line key and the
		// configuration key.
		Long cartLineKey = cartLineItem.getDataBean().getLineKey();
		try {
			ILineItem configLineItem = lineItemContainer.findLineItem(cartLineKey);
			configLineItem.setPrice(cartLineItem.getOrderPrice());
			// we take all the auxilary prices for this lineItem and move them
			// to the config line Item now
			configLineItem.setAuxilaryPrices(buildPriceTypeListFromLineItemAuxPrices(cartLineItem.getAuxOrderPriceIterator(),
					false, false));
		} catch (Exception e) {
			MessageFormat mf = new MessageFormat(CommerceBundle.getString("unableToUpdatePriceInBOM"));
			Object[] args = { String.valueOf(cartLineKey), String.valueOf(configurationKey) };
			String fullErrorMessage = mf.format(args);
			throw new ServiceContractAPIException(fullErrorMessage, e);
		}
	}

	/**
	 * Get the subject for an email from the properties.
	 * 
	 * @return The subject.
	 */
	public String getSubjectForMail() {
		// The bundle value is a MessageFormat pattern in which {0} becomes the current storefront
		// facade ID. Literal single quotes in it must be doubled.
		String subject = CommerceBundle.getString("EmailSubjectPrefix");
		MessageFormat formatter = new MessageFormat(subject);
		String partnerName = StorefrontContext.getStorefrontContext().getCurrentFacadeId();
		Object[] args = { partnerName };
		subject = formatter.format(args);
		return subject;
	}

	/**
	 * Returns null when discountVector is unset. Otherwise it returns a new Vector holding only
	 * the records with rule category 10, possibly empty. Changing that Vector does not change
	 * discountVector.
	 */
	public Vector getDiscountVector() {
		Vector pricingDiscounts = null;
		if (discountVector != null) {
			pricingDiscounts = new Vector();
			Iterator discVector = discountVector.iterator();
			while (discVector.hasNext()) {
				PricingActionRecord pricActionRecord = (PricingActionRecord) discVector.next();
				long ruleCat = pricActionRecord.getRuleCategory();
				if (ruleCat == 10L) {
					pricingDiscounts.add(pricActionRecord);
				}
			}
		}
		return pricingDiscounts;
	}

	/**
	 * Same as getDiscountVector, but keeps rule category 20.
	 */
	public Vector getShipDiscountVector() {
		Vector shippingDiscounts = null;
		if (discountVector != null) {
			shippingDiscounts = new Vector();
			Iterator discVector = discountVector.iterator();
			while (discVector.hasNext()) {
				PricingActionRecord pricActionRecord = (PricingActionRecord) discVector.next();
				long ruleCat = pricActionRecord.getRuleCategory();
				if (ruleCat == 20L) {
					shippingDiscounts.add(pricActionRecord);
				}
			}
		}
		return shippingDiscounts;
	}

	public boolean isDirty() {
		// A null dirty flag is treated as clean.
		Boolean isDirty = cartBean.getDirty();
		if (isDirty != null) {
			return isDirty.booleanValue();
		} else {
			return false;
		}
	}

	public Long getOwnersPartnerKey() {
		// Fallback order is the contact partner, then the owner user's partner, then the current
		// user's partner if the owner lookup fails.
		Long partnerKey = cartBean.getContactPartnerKey();
		// if a contactPartner is null, fall back to the owner, then the current user
		if (partnerKey == null) {
			try {
				partnerKey = getOwnerUser().getPartnerKey();
			} catch (ICCException ex) {
				partnerKey = User.getCurrentUser().getPartnerKey();
			}
		}
		return partnerKey;

	}

	/**
	 * Method to get a list of notes associated with this Inquiry List/Shopping Cart.
	 */
	public IRdCommerceNoteList getNoteList(IDsQuery query, int maxResults, int paginationSize, String sortBy, boolean bAscending)
			throws InquiryListAPIException {
		// When sortBy is null or empty, the sort becomes UpdateDate descending and any passed
		// bAscending is ignored. UpdateDate descending is added as a secondary sort only when it
		// is not already the primary one, so the same key is never sorted twice.
		try {
			CommerceNoteListBean commerceNoteList = (CommerceNoteListBean) OMWrapper
					.getObjectByName("com.selnolia.bean.simple.CommerceNoteListBean");

			if ((sortBy == null) || (sortBy.equals(""))) { //If no sortBy, then default to date descending, latest
				// comes 1st.
				sortBy = "UpdateDate";
				bAscending = false;
			}

			// Add the specified sort to the noteListBean.  This ensures that the
			// returned list of notes is ordered first by the given sort, & then
			// modification date.
			commerceNoteList.addSort(sortBy, bAscending);
			// if sortBy not UpdateDate, then sort on date descending as well.
			if (!sortBy.equals("UpdateDate")) {
				commerceNoteList.addSort("UpdateDate", false);
			}

			DataContext context = new com.selnolia.api.dataservices.DataContext();
			context.setNumPerPage(paginationSize);
			context.setMaxResults(maxResults);

			commerceNoteList.restore(context, query);
			return commerceNoteList;
		} catch (ICCException e) {
			throw new InquiryListAPIException(e);
		}

	}

	public void print(PrintWriter pw) throws InquiryListAPIException {
	}

	protected void buildLineItemRow(ShoppingCartLineItem lineItem, int level, PrintWriter pw, boolean configSet)
			throws InquiryListAPIException {
	}

	/**
	 * The user, partner and inherited partner statuses are combined into one resultant status.
	 * Only the open status counts as valid, and a null result is invalid.
	 */
	public boolean isUserStatusValid() {
		try {
			Long userStatus = cartBean.getUserStatusCode();
			Long partnerStatus = cartBean.getPartnerStatusCode();
			Long partnerInheritedStatus = cartBean.getInheritedPartnerStatusCode();
			IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
			Long resultantStatus = iUserMgrAPI.getResultantUserStatus(userStatus, partnerStatus, partnerInheritedStatus);
			if (resultantStatus == null || !resultantStatus.equals(IRdUserContactHelper.USER_STATUS_OPEN)) { // closed or expired
				return false;
			}
		} catch (ICCException e) {
			// Rethrown unchecked so this method needs no throws clause. Callers therefore see a
			// RuntimeException.
			throw new RuntimeException(e);
		}
		return true;
	}

	/**
	 * Returns list of line items ( normal plus minor lines ) that belong to particular supplierKey.
	 * If no lines for particular supplier is found then returns with empty iterator.
	 * @param supplierKeyParam
	 * @return Iterator (of IInquiryListLineItem).
	 * @throws InquiryListAPIException
	 */

	public Iterator getLineItems(Long supplierKeyParam) throws InquiryListAPIException {
		// Loop through all the lines.
		ArrayList supplierLinesList = new ArrayList();
		// Each matching major line is followed by all of its minor lines, whatever supplier those
		// minor lines have. No matching lines give an empty iterator.
		Iterator iter = getMajorLineItems(supplierKeyParam);
		while (iter.hasNext()) {
			IInquiryListLineItem li = (IInquiryListLineItem) iter.next();
			supplierLinesList.add(li);

			// get the minors
			Collection c = li.getMinorLines();
			// add them to the collection
			supplierLinesList.addAll(c);
		}
		return supplierLinesList.listIterator();
	}

	//This method is an extension of  getMajorLineItems. This is for specific supplier.
	public Iterator getMajorLineItems(Long supplierKeyParam) throws InquiryListAPIException {
		// A null supplier key passed in matches nothing, because lines with a null supplier are
		// skipped.
		ListIterator iter = getMajorLineItems();
		ArrayList supplierLinesList = new ArrayList();
		// Loop through all the lines.
		while (iter.hasNext()) {
			IInquiryListLineItem li = (IInquiryListLineItem) iter.next();
			Long supplierKey = li.getSelectedSupplier();
			//Collecting the lines that belong to supplierKeyParam
			if (supplierKey != null && supplierKey.equals(supplierKeyParam)) {
				supplierLinesList.add(li);
			}
		}
		return supplierLinesList.listIterator();

	}

	/**
	 * Returns the list of major product line items of the given supplier.
	 */
	public Iterator getMajorProductLineItems(Long supplierKeyParam) throws InquiryListAPIException {
		ArrayList supplierLinesList = new ArrayList();

		// Loop through all the lines.
		ListIterator iter = getMajorProductLineItems();
		while (iter.hasNext()) {
			IInquiryListLineItem li = (IInquiryListLineItem) iter.next();
			Long supplierKey = li.getSelectedSupplier();

			//Collecting the lines that belong to supplier passed.
			if (supplierKey != null && supplierKey.equals(supplierKeyParam)) {
				supplierLinesList.add(li);
			}
		}
		return supplierLinesList.listIterator();
	}

	/**
	 * return major product lines of the given supplier which are also orderable
	 */
	public Iterator getMajorOrderableLines(Long supplierKey) throws InquiryListAPIException {
		ArrayList supplierLinesList = new ArrayList();

		// Loop through all the lines.
		ListIterator iter = getMajorProductLineItems();
		while (iter.hasNext()) {
			IInquiryListLineItem li = (IInquiryListLineItem) iter.next();
			// Collecting the lines that belong to supplier passed and if the line can be ordered
			if ((li.getSelectedSupplier() != null) && (li.getSelectedSupplier().equals(supplierKey)) && (li.getIsOrderable())) {
				supplierLinesList.add(li);
			}
		}
		return supplierLinesList.listIterator();
	}

	/**
	 * Returns the coupon lines of the given supplier.
	 */
	public Iterator getCoupons(Long supplierKeyParam) throws InquiryListAPIException {
		ArrayList supplierCoupons = new ArrayList();

		// Loop through all the lines.
		ListIterator iter = getCoupons();
		while (iter.hasNext()) {
			IInquiryListLineItem li = (IInquiryListLineItem) iter.next();
			Long supplierKey = li.getSelectedSupplier();

			if (supplierKey != null && supplierKey.equals(supplierKeyParam)) {
				supplierCoupons.add(li);
			}
		}
		return supplierCoupons.listIterator();
	}

	/**
	 * this function returns the set of shippable lines (major and minor),
	 * regardless of selected supplier
	 * 
	 * @throws InquiryListAPIException
	 */
	public Iterator getShippableLines() throws InquiryListAPIException {
		// Loop through all the lines.
		ArrayList shippableLineList = new ArrayList();

		// Major and minor lines are tested separately, so a minor line can be included without its
		// major line. A major line always comes before its minor lines.
		Iterator iter = getMajorLineItems();
		while (iter.hasNext()) {
			IInquiryListLineItem lineItem = (IInquiryListLineItem) iter.next();
			if (lineItem.getIsShippableLine()) {
				shippableLineList.add(lineItem);
			}
			Vector minorLines = lineItem.getMinorLines();
			if (minorLines != null) {
				for (int i = 0; i < minorLines.size(); i++) {
					IInquiryListLineItem minorLine = (IInquiryListLineItem) minorLines.get(i);
					if (minorLine.getIsShippableLine()) {
						shippableLineList.add(minorLine);
					}
				}
			}
		}

		return shippableLineList.iterator();
	}

	/**
	 * this function returns the set of returnable lines (major and minor),
	 * regardless of selected supplier
	 * 
	 * @throws InquiryListAPIException
	 */
	public Iterator getReturnableLines() throws InquiryListAPIException {
		// Loop through all the lines.
		ArrayList shippableLineList = new ArrayList();

		// The same rules as getShippableLines apply, tested on returnability.
		Iterator iter = getMajorLineItems();
		while (iter.hasNext()) {
			IInquiryListLineItem lineItem = (IInquiryListLineItem) iter.next();
			if (lineItem.getIsReturnableLine()) {
				shippableLineList.add(lineItem);
			}
			Vector minorLines = lineItem.getMinorLines();
			if (minorLines != null) {
				for (int i = 0; i < minorLines.size(); i++) {
					IInquiryListLineItem minorLine = (IInquiryListLineItem) minorLines.get(i);
					if (minorLine.getIsReturnableLine()) {
						shippableLineList.add(minorLine);
					}
				}
			}
		}

		return shippableLineList.iterator();
	}

	/**
	 * Builds a list of price types and prices to be to used as Auxilary prices on Configuration's lineitem.
	 * @param sourceIter
	 * @param returnNullForNone If true, then it'll return null if no elements are there in the source.
	 * @param roundDecimalToListPricePrecision If true, list price precision is set on Decimal.
	 */
	protected List buildPriceTypeListFromLineItemAuxPrices(ListIterator sourceIter, boolean returnNullForNone,
			boolean roundDecimalToListPricePrecision) throws InquiryListAPIException {
		try {
			return CommerceUtils.buildPriceTypeListFromLineItemAuxPrices(sourceIter, returnNullForNone,
					roundDecimalToListPricePrecision);
		} catch (ICCException e) {
			throw new InquiryListAPIException(e);
		}
	}
	
	public Long getOwnerKey() { 
		return cartBean.getOwnedBy(); 
	}

	/**
	 * Get the total shipping discount.
	 * 
	 * @return
	 *         The total shipping discount, rounded to extended price precision.
	 */
	public BigDecimal getCartTotalShippingDiscount() {
		// Unlike getCartTotalShipDiscount, this result is rounded to extended price precision. A
		// null value becomes zero first.
		BigDecimal totalShippingDiscount = getDataBean().getCartTotalShipDiscountTransient();
		if (totalShippingDiscount == null) {
			totalShippingDiscount = new BigDecimal(0);
		}
		return CommerceUtils.roundDecimalToExtPricePrecision(totalShippingDiscount);
	}

	/* This method returns the User object of the owner of this inquiry.
	 */
	public User getOwnerUser() throws InquiryListAPIException {
		// A null owner key fails with a localized message before any lookup.
		User ownerUser = null;
		Long ownerKey = getOwnerKey();
		if (ownerKey == null) {
			throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_NULL_OWNER_USER_KEY"));
		}
		try {
			// The flow's current user is reused when it is the owner, which avoids a lookup. Any
			// failure, checked or not, is wrapped in InquiryListAPIException.
			IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
			IFlowContext currentFlow = flowMgr.getCurrentFlow();
			ownerUser = currentFlow.getCurrentUser();
			// if the flow's current user is not the owner, look the owner up directly
			if (ownerUser == null || !ownerKey.equals(ownerUser.getUserKey())) {
				ownerUser = User.getInstance(ownerKey);
			}
		} catch (Exception e) {
			throw new InquiryListAPIException(e);
		}

		return ownerUser;
	}
}
