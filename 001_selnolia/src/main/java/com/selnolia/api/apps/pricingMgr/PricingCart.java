package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdLightWeightPartner;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PricingCart implements Serializable{
	private final static Logger log = LogManager.getLogger(PricingCart.class);	
	
	public final static int LINES_FILLED = 1;
	public final static int SUCCESS =0;
	public final static int TO_BE_PROCESSED = -1;
	public final static int CART_LEVEL_RULE = 1;
	public final static int ITEM_LEVEL_RULE = 2;
	private Vector lineItems=null;
	private Vector couponLineItems = null;
	private HashMap featureXProducts = null;
	private HashMap productXFeatures = null;
	private Vector discounts = null;
	private HashMap m_skuDiscountTable = null;


	private Long verticalMarket = null;
	private Long currency = null;
	private Long partnerKey = null;
	private Long partnerType = null;
	private Long partnerLevel = null;
	private Long supplierID = null;
	private BigDecimal subTotal = new BigDecimal(0);
	private BigDecimal totalDiscount = new BigDecimal(0);
	private BigDecimal totalShipDiscount = new BigDecimal(0);
	private BigDecimal totalPrice = new BigDecimal(0);
	private int statusCode=TO_BE_PROCESSED;
	private String statusMessage = null;
	protected ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");

	private Map supplierXAddress = null;

	private Map supplierXshippingCharge = null;
	private boolean runRules = true;
	private boolean noneShippable = false;

	// timestamp used for pricing on a specific date or a date in the past
	private Timestamp effectivePricingDate;

	private Long userKey = null;
	private boolean useExistingShippingCharges = false;

	public PricingCart() {
	}
	public PricingCart(Vector lineItems, Long verticalMarket, Long currency, Long partnerKey) throws ICCException {
		this (lineItems, verticalMarket, currency, partnerKey, null, null);
	}

	public PricingCart(Vector lineItems, Vector couponLineItems, Long verticalMarket, Long currency, Long partnerKey) throws ICCException {
		this (lineItems, couponLineItems, verticalMarket, currency, partnerKey, null, null, null);
	}

	public PricingCart(Vector lineItems, Long verticalMarket, Long currency, Long partnerKey, Long partnerType, Long partnerLevel) throws ICCException {
		this(lineItems, null, verticalMarket, currency, partnerKey, partnerType, partnerLevel);
	}

	public PricingCart(Vector lineItems, Vector couponLineItems, Long verticalMarket, Long currency, Long partnerKey, Long partnerType, Long partnerLevel) throws ICCException {
		this(lineItems, couponLineItems, verticalMarket, currency, partnerKey, partnerType, partnerLevel, null);
	}
	public PricingCart(Vector lineItems, Vector couponLineItems, Long verticalMarket, Long currency, Long partnerKey, Long partnerType, Long partnerLevel, Long userKey) throws ICCException {
		this.couponLineItems = couponLineItems;
		this.lineItems = lineItems;
		this.currency = currency;
		this.verticalMarket = verticalMarket;
		this.partnerKey = partnerKey;
		this.userKey = userKey;

		// The given values are used only when both are non-null. Otherwise both are looked up from
		// the partner manager, replacing a single given value, and a ProfileMgrException is
		// rethrown as ICCException.
		if (partnerType != null && partnerLevel!= null) {
			this.partnerLevel = partnerLevel;
			this.partnerType = partnerType;
		} else {
			try {
				IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");

				IRdLightWeightPartner partnerBean = iPartnerMgrAPI.getLightWeightPartner(partnerKey, true, true);

				this.partnerLevel = partnerBean.getPartnerLevelCode();
				this.partnerType  = partnerBean.getPartnerTypeCode();
			} catch (ProfileMgrException eBiz) {
				throw new ICCException(eBiz);
			}
		}
	}

	public void setLineItems(Vector lineItems)
	{
		this.lineItems = lineItems;
	}
	public Vector getLineItems()
	{
		return this.lineItems;
	}

	public void setCouponLineItems(Vector couponLineItems)
	{
		this.couponLineItems = couponLineItems;
	}
	public Vector getCouponLineItems()
	{
		return this.couponLineItems;
	}

	public void setFeatureXProducts(HashMap featureXProducts)
    {
        this.featureXProducts = featureXProducts;
    }

    public HashMap getFeatureXProducts()
    {
        return this.featureXProducts;
    }

	public void setProductXFeatures(HashMap productXFeatures)
	{
		this.productXFeatures = productXFeatures;
	}

	public HashMap getProductXFeatures()
	{
		return this.productXFeatures;
	}

	public ArrayList getFeatures(){
	    ArrayList features = new ArrayList();

	    // Keys of featureXProducts must be Long. A null map gives an empty list.
	    if(this.featureXProducts == null){
	        return new ArrayList();
	    }

	    Set set =this.featureXProducts.keySet();
	    Iterator iter = set.iterator();
	    while(iter.hasNext()){
	        Long ftrKey = (Long)iter.next();
	        features.add(ftrKey);

	    }

	    return features;
	}

	public void setSKUDiscountTable(HashMap m_skuDiscountTable)
	{
		this.m_skuDiscountTable = m_skuDiscountTable;
	}
	public HashMap getSKUDiscountTable()
	{
		return (this.m_skuDiscountTable);
	}
	public Vector getDiscounts()
	{
		return this.discounts;
	}
	public void setDiscounts(Vector discounts)
	{
		this.discounts = discounts;
	}
	public void setDiscountItem(PricingActionRecord discount)
	{
		if (this.discounts == null )
		{
			this.discounts = new Vector();
		}
		this.discounts.add(discount);
	}
	public ArrayList getErrorEntries() {

		// Returns null when no discounts were ever set, but an empty list when none of them are
		// errors.
		if (this.discounts == null) {
			return null;
		}
		int sizeDiscounts = this.discounts.size();
		ArrayList errorEntries = new ArrayList();
		// we need to filter the discounts that came back as errors
		// and return those with description of the errors
		for (int i = 0; i < sizeDiscounts; i++ ) {
			PricingActionRecord entry = (PricingActionRecord) this.discounts.get(i);
			// Discount type 2 marks an error record.
			if (entry.getDiscountType() == 2) {
				errorEntries.add(entry);
			}
		}
		return errorEntries;
	}
	public ArrayList getListOfDiscounts(String sku)
	{
		if(sku == null || this.m_skuDiscountTable == null)
			return null;
		// Returns null for a null SKU, a missing table, or a SKU without entries.
		return (ArrayList)this.m_skuDiscountTable.get(sku);
	}

	public void setSubTotal(double subTotal)
	{
		// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
		// 0.1000000000000000055511151231257827...
		this.subTotal = new BigDecimal(subTotal);
	}
	public void setSubTotal(BigDecimal subTotal)
	{
		this.subTotal = subTotal;
	}
	public double getSubTotal()
	{
		return this.subTotal.doubleValue();
	}
	public BigDecimal getDecimalSubTotal()
	{
		return this.subTotal;
	}
	public void setTotalDiscount(double totalDiscount)
	{
		this.totalDiscount = new BigDecimal(totalDiscount);
	}
	public double getTotalDiscount()
	{
		return this.totalDiscount.doubleValue();
	}

	public void setTotalShipDiscount(double totalShipDiscount)
	{
		this.totalShipDiscount = new BigDecimal(totalShipDiscount);
	}
	public double getTotalShipDiscount()
	{
		return this.totalShipDiscount.doubleValue();
	}
	public BigDecimal getDecimalTotalDiscount()
	{
		return this.totalDiscount;
	}
	public void setTotalDiscount(BigDecimal totalDiscount)
	{
		this.totalDiscount = totalDiscount;
	}
	public void setTotalPrice(double totalPrice)
	{
		this.totalPrice = new BigDecimal(totalPrice);
	}
	public void setTotalPrice(BigDecimal totalPrice)
	{
		this.totalPrice = totalPrice;
	}

	public double getTotalPrice()
	{
		return getDecimalTotalPrice().doubleValue();
	}

	public BigDecimal getDecimalTotalPrice()
	{
		return this.totalPrice;
	}

	public BigDecimal getCartTotalBeforeAdjustments(Long supplierKey) throws PricingEngineException
	{
		if (supplierKey == null)
			throw new PricingEngineException(rb.getString("NULL_SUPPLIER_KEY_FOR_CART_TOTAL"));
		else
			return getCartTotalPreAdjustments(supplierKey);
	}

	// Given a supplier ID, computes the adjustments total
	// of the shopping cart for that supplier.

	public BigDecimal getAdjustmentsTotal(Long supplierKey) throws PricingEngineException
	{
		if (supplierKey == null)
			throw new PricingEngineException(rb.getString("NULL_SUPPLIER_KEY_FOR_ADJ_TOTAL"));
		else
			return getAdjustmentsTotalValue(supplierKey);
	}

	public BigDecimal getCartTotalBeforeAdjustments()
	{
		// just calls the private methods sending a null for supplierID
		return getCartTotalPreAdjustments(null);
	}
	public BigDecimal getAdjustmentsTotal()
	{
		// just calls the private methods sending a null for supplierID
		return getAdjustmentsTotalValue(null);
	}

	public void setCurrency(Long currency)
	{
		this.currency = currency;
	}
	public Long getCurrency()
	{
		return this.currency;
	}
	public void setPartnerKey(Long partnerKey)
	{
		this.partnerKey = partnerKey;
	}
	public Long getPartnerKey()
	{
		return this.partnerKey;
	}

	public void setPartnerType(Long partnerType)
	{
		this.partnerType = partnerType;
	}
	public Long getPartnerType()
	{
		return this.partnerType;
	}

	public void setPartnerLevel(Long partnerLevel)
	{
		this.partnerLevel = partnerLevel;
	}
	public Long getPartnerLevel()
	{
		return this.partnerLevel;
	}

	public void setUserKey(Long userKey)
	{
		this.userKey = userKey;
	}

	public Long getUserKey()
	{
		return this.userKey;
	}

	public void setVerticalMarket(Long verticalMarket)
	{
		this.verticalMarket = verticalMarket;
	}
	public Long getVerticalMarket()
	{
		return this.verticalMarket;
	}

	public Long getCustomerType()
	{
		// Customer type and vertical market are the same stored value.
		return this.verticalMarket;
	}

	public void setSupplierID(Long supplierID)
	{
		this.supplierID = supplierID;
	}
	public Long getSupplierID()
	{
		return this.supplierID;
	}

	public int getStatusCode()
	{
		return SUCCESS;
	}
	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}
	public void setStatusMessage(String statusMessage)
	{
		this.statusMessage=statusMessage;
	}
	public String getStatusMessage()
	{
		return this.statusMessage;
	}

	public void setEffectivePricingDate(Timestamp date) {
		this.effectivePricingDate=date;
	}
	public Timestamp getEffectivePricingDate() {
		return effectivePricingDate;
	}
	public PricingCart compress()
	{
		// The no-argument constructor skips the partner lookup.
		PricingCart ret = new PricingCart();

		HashMap lineMap = new HashMap();
		HashMap couponLineMap = new HashMap();
		Vector newLineItems = new Vector();
		Vector newCouponLineItems = new Vector();

		int i;
		// Lines with the same SKU merge into one that keeps the first line's other fields and sums
		// the quantities, so SKU A with 2 and 3 gives one line of 5. The merged quantity is set on
		// the clone, not on this cart's lines. Both lineItems and couponLineItems must be
		// non-null.
		for (i = 0; i < lineItems.size(); i++)
		{
			PricingLineItem pli = (PricingLineItem)lineItems.get(i);
			PricingLineItem existingItem = null;
			if ((existingItem = (PricingLineItem)lineMap.get(pli.getSKU())) == null)
			{
				PricingLineItem newLineItem = (PricingLineItem)pli.clone();
				newLineItems.add(newLineItem);
				lineMap.put(newLineItem.getSKU(),newLineItem);
			}
			else
			{
				long qty = existingItem.getQuantity() + pli.getQuantity();
				existingItem.setQuantity(qty);
			}
		}

		for (i = 0; i < couponLineItems.size(); i++)
		{
			PricingLineItem pli = (PricingLineItem)couponLineItems.get(i);
			PricingLineItem existingItem = null;
			if ((existingItem = (PricingLineItem)couponLineMap.get(pli.getSKU())) == null)
			{
				// Coupon lines are rebuilt with copyPrices rather than cloned, and are keyed by
				// the new line's own getSKU().
				PricingLineItem newLineItem = new PricingLineItem();
				newLineItem.copyPrices(pli);
				newCouponLineItems.add(newLineItem);
				couponLineMap.put(newLineItem.getSKU(),newLineItem);
			}
			else
			{
				long qty = existingItem.getQuantity() + pli.getQuantity();
				existingItem.setQuantity(qty);
			}
		}

		// The discounts vector and the supplier address and shipping charge maps are shared with
		// this cart, not copied. Partner type and level, runRules, the SKU discount table and the
		// feature maps are not carried over.
		ret.setLineItems(newLineItems);
		ret.setCouponLineItems(newCouponLineItems);
		ret.setCurrency(currency);
		ret.setPartnerKey(partnerKey);
		ret.setEffectivePricingDate(effectivePricingDate);
		ret.setUserKey(userKey);
		ret.setStatusCode(getStatusCode());
		ret.setStatusMessage(getStatusMessage());
		ret.setSubTotal(getSubTotal());
		ret.setTotalDiscount(getTotalDiscount());
		ret.setTotalPrice(getTotalPrice());
		ret.setVerticalMarket(verticalMarket);
		ret.setDiscounts(getDiscounts());
		ret.setSupplierID(getSupplierID());
		ret.setSupplierXAddress(getSupplierXAddress());
		ret.setTotalShipDiscount(getTotalShipDiscount());
		ret.setNoneShippable(isNoneShippable());
		ret.setSupplierXshippingCharge(getSupplierXshippingCharge());
		ret.runRulesAgainstExistingShippingCharges(this.getRunRulesAgainstExistingShippingCharges());

		return ret;
	}

	private HashMap createItemMap(PricingCart source) throws PricingEngineException
	{
		HashMap ret = new HashMap();

		Vector lineItems = source.getLineItems();

		for (int i = 0; i < lineItems.size(); i++)
		{
			PricingLineItem pli = (PricingLineItem)lineItems.get(i);
			PricingLineItem existingItem = null;

			if ((existingItem = (PricingLineItem)ret.get(pli.getSKU())) != null)
			{
				throw new PricingEngineBadItemException("Duplicate item " + pli.getSKU() + " found");
			}

			ret.put(pli.getSKU(),pli);
		}

		return ret;
	}

	private HashMap createCouponItemMap(PricingCart source) throws PricingEngineException
	{
		HashMap ret = new HashMap();

		Vector lineItems = source.getCouponLineItems();

		for (int i = 0; i < lineItems.size(); i++)
		{
			PricingLineItem pli = (PricingLineItem)lineItems.get(i);
			PricingLineItem existingItem = null;

			if ((existingItem = (PricingLineItem)ret.get(pli.getSKU())) != null)
			{
				throw new PricingEngineBadItemException("Duplicate item " + pli.getSKU() + " found");
			}

			ret.put(pli.getSKU(),pli);
		}

		return ret;
	}
	public PricingCart  fill(PricingCart source) throws PricingEngineException, ICCException
	{
		int i;
		// The source must hold at most one line per SKU, as compress produces; otherwise
		// createItemMap throws PricingEngineBadItemException.
		HashMap lineMap = createItemMap(source);
		PricingLineItem sourceItem;
		// iterate through source product list, check which are entitled, add price of those products to cart.
		boolean itemPriceNotAvailable = false;
		for (i = 0; i < lineItems.size(); i++)
		{
			PricingLineItem pli = (PricingLineItem)lineItems.get(i);

			sourceItem = (PricingLineItem)lineMap.get(pli.getSKU());

			if (sourceItem != null) {
				// Entitlement is copied even when the source line was not filled.
				pli.setEntitled(sourceItem.getEntitled());
			}

			// The source line is priced for its whole quantity, so a per-unit price rescales it. A
			// source total of 50.00 for 5 units gives 10.00 each, so a cart line of 2 gets 20.00.
			if (sourceItem != null && sourceItem.isFilled())
			{
				// the source price should be absolute price for that quantity of items
				// now need to set the price for a single item.
				double perUnitPrice = sourceItem.getTotalPrice()/(double)sourceItem.getQuantity();
				pli.setCurrency(sourceItem.getCurrency());
				pli.setDifference(sourceItem.getDifference());
				pli.setDiscount(sourceItem.getDiscount());
				Vector lineItemDiscounts = sourceItem.getDiscounts();

				// calculate the absolute discount amounts for lineItemDiscounts
				fillInAbsolutePrices(sourceItem);

				if (lineItemDiscounts != null)
				{
					Vector clonedDiscounts = new Vector();
					for (int j = 0; j < lineItemDiscounts.size(); j++)
					{
						PricingDiscount discount = (PricingDiscount)lineItemDiscounts.get(j);

						// The source discount's quantity is consumed across cart lines of the same
						// SKU in vector order. With 5 applied units and lines of 2 and 3, the
						// first line gets a clone for 2, the second a clone for 3, and the source
						// discount is left at 0. This changes the source cart's discount objects.
						int remainingQuantity = discount.getQuantityAppliedTo();
						int quantityToApply = 0;
						int lineItemQuantity = (new Long(pli.getQuantity())).intValue();
						if (remainingQuantity > lineItemQuantity)
						{
							quantityToApply = lineItemQuantity;
						}
						else
						{
							quantityToApply = remainingQuantity;
						}
						discount.setQuantityAppliedTo(remainingQuantity - quantityToApply);

						// if some quantity is applied to this line item, attach a clone of the
						// discount carrying that quantity; the source discount keeps what remains.
						if (quantityToApply > 0)
						{
							PricingDiscount clonedDiscount = (PricingDiscount)discount.clone();
							clonedDiscount.setQuantityAppliedTo(quantityToApply);
							clonedDiscounts.add(clonedDiscount);
						}
					}
					// Discounts with nothing left to apply are not attached, so a later line can
					// get an empty vector.
					pli.setDiscounts(clonedDiscounts);
				}

				pli.setFilledFlag(sourceItem.isFilled());
				pli.setListPrice(sourceItem.getListPrice());
				pli.setPricingMessage(sourceItem.getPricingMessage());
				pli.setPriority(sourceItem.getPriority());
				pli.setProductKey(sourceItem.getProductKey());
				// need the total price
				pli.setTotalPrice(perUnitPrice * pli.getQuantity());
				pli.setVerticalMarket(sourceItem.getVerticalMarket());
				Iterator supplierPriceIterator = sourceItem.getSupplierPrices();
				while (supplierPriceIterator != null && supplierPriceIterator.hasNext()) {
					SupplierPrice supplierPrice = (SupplierPrice) supplierPriceIterator.next();
					pli.addSupplierPrice(supplierPrice);
				}
				pli.setAuxPriceLines(sourceItem.getAuxPriceBeanList());

				// put the customFields into pli.customFieldMap
				Map<String, Object> customMap = sourceItem.getCustomFields();
				if (customMap != null) {
					if (pli.customFieldMap == null) {pli.customFieldMap = new HashMap();}
					for (String key: customMap.keySet()) {
						pli.customFieldMap.put(key, customMap.get(key));
					}
				}

			}
			else
			{
				log.debug("Prices for product " + pli.getSKU() + " not found");
				// This flag is read by the coupon pass below, which therefore has to run after
				// this loop.
				itemPriceNotAvailable = true;
			}
		}

		// The source needs a non-null coupon vector even when this cart has none.
		HashMap couponLineMap = createCouponItemMap(source);

		if (this.couponLineItems != null) {
			for (i = 0; i < couponLineItems.size(); i++)
			{
				PricingLineItem pli = (PricingLineItem)couponLineItems.get(i);

				sourceItem = (PricingLineItem)couponLineMap.get(pli.getSKU());
				// Coupon lines are always entitled, whether or not the source has details for
				// them.
				pli.setEntitled(true);
				if (sourceItem != null)
				{
					// check if coupon successful.
					// first get the list of discounts from the sku discount table;
					// if none, the coupon was not applied, otherwise the first record tells whether it failed
					ArrayList discountsOnCoupon = source.getListOfDiscounts(pli.getSKU());
					if(discountsOnCoupon == null)
					{
						pli.setFilledFlag(false);
						// The coupon message is set only when some regular line lacked a price;
						// otherwise the line is just marked unfilled.
						if(itemPriceNotAvailable) {
							pli.setPricingMessage(this.rb.getString("CMGT_E_COUPON_CANNOT_BE_APPLIED"));
						}
					}

					else {
						PricingActionRecord record = (PricingActionRecord)discountsOnCoupon.get(0);

						// Type 2 marks the coupon as failed, and its error string becomes the line
						// message.
						if (record.getDiscountType() == 2)
						{
							pli.setFilledFlag(false);
							pli.setPricingMessage(record.getErrorString());
						}
						else
						{
							pli.setFilledFlag(true);
							pli.setPricingMessage(sourceItem.getPricingMessage());
							pli.setDifference(sourceItem.getDifference());
						}
					}

					pli.setCurrency(sourceItem.getCurrency());
					pli.setListPrice(0);
					pli.setVerticalMarket(sourceItem.getVerticalMarket());
				}
				else {
					log.debug("Coupn details for " + pli.getSKU() + " not found");
				}
			}
		}

		// Cart-level values come from the source. The effective pricing date, supplier address
		// map, none-shippable flag and partner type and level keep this cart's values.
		setCurrency(source.currency);
		setPartnerKey(source.partnerKey);
		setUserKey(source.userKey);
		setStatusCode(source.getStatusCode());
		setStatusMessage(source.getStatusMessage());
		// Totals pass through the double getters and setters, so the source's BigDecimal values
		// are not carried over exactly.
		setSubTotal(source.getSubTotal());
		setTotalDiscount(source.getTotalDiscount());
		setTotalPrice(source.getTotalPrice());
		setVerticalMarket(source.verticalMarket);
		setDiscounts(source.getDiscounts());
		setSKUDiscountTable(source.getSKUDiscountTable());
		setSupplierID(source.getSupplierID());
		setSupplierXshippingCharge(source.getSupplierXshippingCharge());
		setTotalShipDiscount(source.getTotalShipDiscount());
		this.runRulesAgainstExistingShippingCharges(source.getRunRulesAgainstExistingShippingCharges());

		return this;
	}

	// calculates and updates the absolute price values for the discounts of the line item.
	private void fillInAbsolutePrices(PricingLineItem lineItem) throws PricingEngineException {
		Vector discounts = lineItem.getDiscounts();
		try {
			// discounts must be non-null; it is passed to the calculator and iterated below.
			PriceCalculator calculator = (PriceCalculator)OMWrapper.getObject(PriceCalculator.class, new BigDecimal(lineItem.getListPrice()), new BigDecimal(lineItem.getDiscount()), new BigDecimal(lineItem.getDifference()), discounts);

			for (int i = 0; i < discounts.size(); i++) {
				PricingDiscount discount = (PricingDiscount)discounts.get(i);
				if (discount.getDiscountCategory() != 20 ) { // discounts of category 20 are skipped
					double percentDisc = discount.getPercentDiscount();
					// The percent is zeroed after conversion, so calling this again for the same
					// line item adds nothing more. fill calls it once per matching cart line.
					if (percentDisc != 0.0) {
						// convert the percent discount into an absolute amount
						double basePrice = calculator.getBasePrice().doubleValue();
						double absoluteDiscForPercentDiscount = 0.0;
						if (basePrice != 0.0) {
							// A base of 80.00 with 10 percent adds 8.00 to the absolute discount.
							// A zero base adds nothing but still zeroes the percent.
							absoluteDiscForPercentDiscount = basePrice * percentDisc/100;
						}

						discount.setAbsoluteDiscount(discount.getAbsoluteDiscount() + absoluteDiscForPercentDiscount);
						discount.setPercentDiscount(0.0); // now included in the absolute discount
					}
				}
			}
		} catch (ICCException icce) {
			throw new PricingEngineException(icce);
		}
	}

	public Map getSupplierXAddress() {
		return supplierXAddress;
	}
	public void setSupplierXAddress(Map supplierXAddress) {
		this.supplierXAddress = supplierXAddress;
	}
	public boolean isRunRules() {
		return runRules;
	}
	public void setRunRules(boolean b) {
		runRules = b;
	}
	public Map getSupplierXshippingCharge() {
		return supplierXshippingCharge;
	}

	public void setSupplierXshippingCharge(Map supplierXshippingCharge) {
		this.supplierXshippingCharge = supplierXshippingCharge;
	}

	public boolean isNoneShippable() {
		return noneShippable;
	}

	public void setNoneShippable(boolean noneShippable) {
		this.noneShippable = noneShippable;
	}

	// Should PricingEngine re-run all shipping and flat fee charge
	// rules against existing flat fees and shipping charges
	// or should it just run the cart-level discount rules
	// against them?
	public void runRulesAgainstExistingShippingCharges(boolean value) {
		this.useExistingShippingCharges = value;
	}

	// If true, PricingEngine will run all shipping and flat fee charge
	// rules against existing flat fees and shipping charges. If false,
	// it will just run the cart-level discount rules
	// against them.
	public boolean getRunRulesAgainstExistingShippingCharges() {
		return this.useExistingShippingCharges;
	}

	// Takes a supplier ID as a parameter and returns
	// the shipping charge for that supplier to which
	// PricingEngine has calculated for the shopping cart.
	// Returns null if it cannnot
	// find an entry for that supplier in the shopping cart,
	// or if no shipping charges have yet been calculated
	// for this shopping cart.
	public Double getSupplierShippingCharge(Long supplierID) {
		if (this.supplierXshippingCharge == null) {
			return null;
		} else {
			// Keys are supplier IDs as strings and values are Double. supplierID must be non-null
			// once the map exists.
			String supplierKeyStr = supplierID.toString();

			return (Double)supplierXshippingCharge.get(supplierKeyStr);
		}
	}

	/* Computes the total undiscounted value of the shopping cart, only counting
	 filled line items with the supplier ID indicated by the given supplierKey
	 parameter (all filled line items if supplierKey is null).

	 The total is the sum of the total prices of those line items.
	 */
	private BigDecimal getCartTotalPreAdjustments(Long supplierKey)  {
		// lineItems must be non-null. With a supplier key, every filled line must have a non-null
		// supplier ID.
		Iterator lineItemIter = getLineItems().iterator();
		double runningTotal = 0;

		while (lineItemIter.hasNext()) {
			PricingLineItem nextItem = (PricingLineItem)lineItemIter.next();

			// make sure the item was processed, and also that its supplier ID
			// matches the supplier key we were given.
			if ((nextItem.isFilled() == true) &&
					((supplierKey == null) ||
					nextItem.getSupplierID().equals(supplierKey))) {

				runningTotal += nextItem.getTotalPrice();

			} // end if this item matches the supplier in question
		} // end loop through all line items

		// The sum is built in double and converted with new BigDecimal(double), so 0.1 + 0.2 comes
		// out as 0.3000000000000000444... rather than 0.3.
		return new BigDecimal(runningTotal);
	}

	/* Computes the total discount value of the shopping cart, returned as a
	 negative amount.
	 For a supplier-specific computation, a hashmap which maps SKU's in the
	 shopping cart to line items is used, and only discounts on SKU's sold by
	 that supplier are summed (cart-level discounts count if the supplier is
	 this cart's supplier).
	 Otherwise every discount is summed, except non-coupon discounts of type 1.

	 One may want to compute the total discount value in additional ways - this
	 can be accomplished by calling getDiscounts() and iterating through the
	 vector of PricingActionRecord objects returned.
	 */
	private BigDecimal getAdjustmentsTotalValue(Long supplierKey) {
		HashMap skuLineItemMap = null;

		// return 0 for the value if there are no discounts
		if (getDiscounts() == null) {
			return new BigDecimal(0);
		}

		Iterator adjustmentsIter = getDiscounts().iterator();
		double runningTotal = 0;

		while (adjustmentsIter.hasNext()) {
			PricingActionRecord nextDiscount = (PricingActionRecord)adjustmentsIter.next();
			// The supplier branch is taken for every SKU discount, and for "cart" discounts when
			// supplierKey differs from this cart's supplier ID. Such a "cart" discount finds line
			// items only if a line's SKU is literally "cart".
			String discountSKU = nextDiscount.getSku();

			// if we're doing a supplier-specific computation
			if (supplierKey != null && (!supplierKey.equals(getSupplierID()) ||
					!(discountSKU.equals("cart")))) {

				// build a hashmap which maps SKU's to line items, if we haven't built it already
				if (skuLineItemMap == null) {
					// The map is built at most once per call, and only when a supplier-specific
					// discount is met.
					skuLineItemMap = getUncompressedSKULineItemMap();
				}

				// lookup a line item for this SKU
				ArrayList skuLineList = (ArrayList)skuLineItemMap.get(discountSKU);

				if (skuLineList != null) { // if this isn't a cart-level discount and there are line items
					// which this discount applies to

					PricingLineItem lineItem = (PricingLineItem)skuLineList.get(0); // only need one line item for each SKU to find supplier ID
					// Only the first line of the SKU decides the supplier.
					Long supplierID = lineItem.getSupplierID(); // get this SKU's supplier ID

					// if the supplier is the one in question
					if ((supplierID != null && lineItem.getSupplierID().equals(supplierKey))) {
						// get the quantity that this discount was applied to
						int qtyAppliedTo = nextDiscount.getQuantityAppliedTo();

						// avoid negative or zero values or quantities
						if (qtyAppliedTo > 0) {
							// add the total value of the discount to the running total (sum)
							runningTotal += nextDiscount.getAbsoluteDiscount() * qtyAppliedTo;
						}
					}
				} // end if neither cart-level nor sku discount applied to this line item's SKU
			} else { // there is no supplierKey, or this is a cart-level discount for this cart's own supplier

				// if this discount was applied to, add its value

				if (!(nextDiscount.getIsCoupon()) &&
						(nextDiscount.getDiscountType() == 1)) {
					// Non-coupon records of discount type 1 add nothing in this branch. The
					// supplier-specific branch above has no such exclusion.
					runningTotal += 0;

				} else {
					int qtyAppliedTo = nextDiscount.getQuantityAppliedTo();

					if (qtyAppliedTo > 0) {
						// Amounts are per unit: 2.50 applied to 4 units adds 10.00.
						runningTotal += nextDiscount.getAbsoluteDiscount() * qtyAppliedTo;
					}
				}
			}
		}

		// The total is returned as a negative amount, so 10.00 of discounts gives -10.00.
		return new BigDecimal(runningTotal * -1);
	}

	// returns a hashmap which maps SKU's in this PricingCart
	// to a list of the line items for that sku
	private HashMap getUncompressedSKULineItemMap() {
		HashMap skuLineItemMap = new HashMap();

		// Unlike compress, lines with the same SKU are kept separate, in vector order.
		if (getLineItems() == null) return skuLineItemMap;

		Iterator lineItemIter = getLineItems().iterator();
		while (lineItemIter.hasNext()) {
			PricingLineItem nextItem = (PricingLineItem)lineItemIter.next();
			ArrayList skuLineList = (ArrayList)skuLineItemMap.get(nextItem.getSKU());

			if (skuLineList == null) {
				skuLineList = new ArrayList();
				skuLineList.add(nextItem);
				skuLineItemMap.put(nextItem.getSKU(), skuLineList);
			} else {
				skuLineList.add(nextItem);
			}
		}

		return skuLineItemMap;
	}

	/* Distributes each cart-wide or coupon discount of rule category 10 over the
	 line items it applies to, in proportion to each line item's extended price.
	 The last line item with a positive price receives whatever remains, so the
	 distributed parts add up to the discount. Each part is added to the line
	 item as an OLP discount record.
	*/
	public void distributeDiscounts() {
		if (this.discounts == null)
		{
			return;
		}
		else
		{
			Iterator discountIter = this.discounts.iterator();
			if (! discountIter.hasNext()) {
				return;
			}
		}
		int precision = FormattingUtils.getExtPriceDecimalPrecision();
		// At precision 2 the multiplier is 100. Amounts are scaled by it, rounded with round() and
		// scaled back.
		int precisionMultiplier = getPrecisionMultiplier();
		Iterator discountIter = this.discounts.iterator();

		while (discountIter.hasNext()) {
			PricingActionRecord discount = (PricingActionRecord)discountIter.next();
			String currentSKU = discount.getSku();

			// skip discount unless it is of rule category 10, and either a cart-wide or coupon discount
			if (discount.getRuleCategory() != 10L || !(currentSKU.equals("cart") || discount.getIsCoupon())) {
				continue;
			}

			// Type 2 records are the ones getErrorEntries reports as errors, and they are never
			// distributed.
			if(discount.getDiscountType() == 2) {
				continue;
			}

			// a coupon for a specific SKU is distributed over that SKU's line items only

			Vector lineItemsForDistribution = null;
			if ((discount.getIsCoupon()) && (!discount.getSku().equals("cart"))) {

				lineItemsForDistribution = new Vector();

				Iterator lineIter = this.lineItems.iterator();
				String discountedSKU = discount.getSku();

				while (lineIter.hasNext()) {
					PricingLineItem lineItem = (PricingLineItem)lineIter.next();

					if (lineItem.getSKU().equals(discountedSKU)) {
						lineItemsForDistribution.add(lineItem);
					}
				}
			} else {
				// Cart-wide discounts use the cart's own line item vector, including zero-priced
				// lines, and only read it.
				lineItemsForDistribution = this.lineItems;
			}
			// go through the line items in the shopping cart to find the total.

			Iterator lineIter = lineItemsForDistribution.iterator();
			double totalForLineItems = 0;
			while (lineIter.hasNext()) {
				PricingLineItem lineItem = (PricingLineItem)lineIter.next();
				totalForLineItems += lineItem.getDecimalTotalPrice().doubleValue();
			}

			// round the total to the configured extended price precision

			totalForLineItems = round(totalForLineItems * precisionMultiplier);
			totalForLineItems = totalForLineItems / precisionMultiplier;

			// A non-positive total returns from the whole method, so discounts later in the vector
			// are not distributed either.
			if (totalForLineItems <= 0) {
				return;
			}

			double discountSum = 0;
			// find the last line item whose price is greater than 0
			int lastNonZeroLineItemIndex = getLastNonZeroIndex(lineItemsForDistribution);

			// get the total discount of these items:
			lineIter = lineItemsForDistribution.iterator();
			// lineNum counts every line, zero-priced ones too, so it matches the counting in
			// getLastNonZeroIndex.
			int lineNum = 0;
			while (lineIter.hasNext()) {
				PricingLineItem lineItem = (PricingLineItem)lineIter.next();

				boolean isLastItem = false;
				if (lineNum == lastNonZeroLineItemIndex) {
					isLastItem = true;
				}

				// Coupon amounts are per unit and are multiplied by the quantity applied to, so
				// 1.50 on 4 units gives 6.00. A quantity of 0 or less keeps the unit amount.
				// Cart-wide amounts are used as they are.
				double discountTotalValue = discount.getAbsoluteDiscount();

				if (discount.getIsCoupon()) {
					// do not multiply if quantity applied to is 0
					int qtyAppliedTo = discount.getQuantityAppliedTo();
					if (qtyAppliedTo > 0) {
						discountTotalValue *= qtyAppliedTo;
					}
				}
				discountTotalValue = round(discountTotalValue * precisionMultiplier);
				discountTotalValue = discountTotalValue / precisionMultiplier;

				double dblDiscountPart = getDistributionForLineItem(lineItem, discountTotalValue, totalForLineItems, isLastItem, discountSum, CART_LEVEL_RULE, discount.getRuleName(), precisionMultiplier, precision);

				BigDecimal decDiscountPart  = new BigDecimal(dblDiscountPart);
				// The record stores the part truncated to the precision, while the running sum
				// below uses the rounded double.
				decDiscountPart = com.selnolia.api.apps.appUtils.FormattingUtils.truncate_decimal(decDiscountPart, precision);
				PricingActionRecord OLPDiscountRecord = createNewPricingActionRecord(discount, decDiscountPart);
				lineItem.addOLPDiscountItem(OLPDiscountRecord);

				discountSum += dblDiscountPart;

				// discountSum holds the negative parts already handed out. It is re-rounded each
				// step so the last item's remainder is taken from rounded values.
				discountSum = round(discountSum * precisionMultiplier);
				discountSum = discountSum / precisionMultiplier;
				lineNum++;

			}
		}
	}
	private int getLastNonZeroIndex(Vector lineItems) {
		// Returns -1 for a null list or one with no positive price, in which case no item is
		// treated as last.
		int index = -1;

		if (lineItems != null) {
			Iterator lineIter = lineItems.iterator();
			int counter = 0;

			while (lineIter.hasNext()) {
				PricingLineItem lineItem = (PricingLineItem)lineIter.next();
				if (lineItem.getDecimalTotalPrice().doubleValue() > 0) {
					index = counter;
				}
				counter++;
			}
		}

		return index;
	}
	// returns this line item's part of amountToDistribute, as a negative amount
	private double getDistributionForLineItem(PricingLineItem lineItem, double amountToDistribute,
			double totalForLineItems, boolean isLastItem, double discountSum,
			int discountLevel, String ruleName, int precisionMultiplier,
			int precision) {

		// Shares are computed from the line price truncated to the extended-price precision.
		BigDecimal totalP = lineItem.getDecimalTotalPrice();
		totalP = FormattingUtils.truncate_decimal(totalP, precision);
		double extPrice = totalP.doubleValue();

		// Zero or negative priced lines get no share, but distributeDiscounts still attaches a
		// zero-amount record to them.
		if (extPrice <= 0) {
			return 0;
		}

		if (log.isDebugEnabled()) {
			if (discountLevel == CART_LEVEL_RULE) {
				log.debug("CART level discount " + ruleName);
			} else {
				log.debug("ITEM level discount " + ruleName);
			}

			log.debug("amountToDistribute = " + amountToDistribute);
			log.debug("total for all line items = " + totalForLineItems);
			log.debug("extended price for SKU " + lineItem.getSKU() + " = " + extPrice);
		}

		double discountPart = 0;

		// Non-last items get a share proportional to their extended price. The last
		// positive-priced item gets the amount minus what earlier items received, so rounding
		// differences land on it. At precision 2, a 10.00 discount over lines of 30.00 and 70.00
		// gives -3.00 to the first. discountSum is then -3.00, so the last gets 10.00 - 3.00 =
		// 7.00, returned as -7.00.
		if (isLastItem) {
			// since this item's discount shouldn't have a remainder in it, just get what's left to
			// distribute.
			discountPart = amountToDistribute - discountSum*-1;
		} else {
			discountPart = (amountToDistribute/totalForLineItems) * extPrice;
		}

		// A part never exceeds the line's extended price, so a line is not discounted below zero.
		// The excess is not moved to any other line.
		if (discountPart > extPrice) {
			discountPart = extPrice;
		}

		// truncate extra zeroes and convert to a negative number
		discountPart = round(discountPart * precisionMultiplier);
		discountPart = discountPart / precisionMultiplier;

		discountPart = discountPart * -1;

		if (log.isDebugEnabled()) {
			log.debug("resulting discountPart = " + discountPart);
			log.debug("");
		}

		return discountPart;
	}

	// always rounds up, unless the decimal is 0.4 or less
	private double round(double value) {
		double result = 0;
		boolean isNegVal = false;
		// The sign is removed first and restored afterwards, so negative values round
		// symmetrically: -2.5 gives -3, the same as 2.5 gives 3.
		if (value < 0) {
			value *= -1;
			isNegVal = true;
		}
		// A fraction above 0.4 rounds away from zero and anything else rounds toward it: 1234.41
		// gives 1235 and 1234.4 gives 1234. Callers scale first, so at precision 2 the value
		// 12.345 becomes 1234.5, then 1235, then 12.35.
		if ((value + 0.6) > Math.floor(value) + 1) {
			result = Math.floor(value + 0.6);
		} else {
			result = Math.floor(value);
		}

		if (isNegVal) {
			result *= -1;
		}

		return result;
	}

	private int getPrecisionMultiplier() {
		int iPrecision = FormattingUtils.getExtPriceDecimalPrecision();

		Double dPrecision = new Double(iPrecision);

		double precision = dPrecision.doubleValue();

		// This is 10 raised to the configured precision: 2 gives 100 and 0 gives 1.
		double dPrecisionMultiplier = Math.pow(10, precision);

		int precisionMultiplier = (new Double(dPrecisionMultiplier)).intValue();

		return precisionMultiplier;
	}
	private PricingActionRecord createNewPricingActionRecord(PricingActionRecord copyRecord, BigDecimal newDiscountAmount) {
		return new PricingActionRecord(copyRecord.getDiscountType(),
				copyRecord.getRuleKey(),
				copyRecord.getRuleType(),
				copyRecord.getRuleCategory(),
				copyRecord.getRuleName(),
				copyRecord.getRuleDescription(),
				copyRecord.getIsCoupon(),
                copyRecord.getIsAbsolute(),
                copyRecord.getErrorString(),
				copyRecord.getSku(),
				copyRecord.getQuantityAppliedTo(),
				copyRecord.getAbsoluteDiscount(),
				copyRecord.getPercentDiscount(),
				copyRecord.getIsFlatFee(),
				copyRecord.getFlatFee(),
				copyRecord.getCouponID(),
				newDiscountAmount);
	}
	public void fillInAbsoluteDiscountValues() throws PricingEngineException {
		double cartShipTotal = 0;
		Long supplier = null;

		// Only the first key the map iterates sets cartShipTotal, so with several suppliers the
		// one used depends on the map's iteration order. Keys must parse as longs.
		if (this.supplierXshippingCharge != null) {
			Set keySet = this.supplierXshippingCharge.keySet();
			if (keySet != null) {
				Iterator iter = keySet.iterator();
				if (iter.hasNext()) {

					supplier = new Long(iter.next().toString());

				}
			}
		}

		if (supplier != null) {
			Double cartShipTotalD = getSupplierShippingCharge(supplier);
			if (cartShipTotalD != null) {
				cartShipTotal = cartShipTotalD.doubleValue();
			}
		}

		Vector cartDiscounts = getDiscounts();
		if (cartDiscounts != null) {
			for (int i = 0; i < cartDiscounts.size(); i++ ) {
				PricingActionRecord discount = (PricingActionRecord)cartDiscounts.get(i);
				if (discount != null) {
					// for flat fee discounts, calculate the absolute discount amounts

					if (discount.getIsFlatFee() && discount.getRuleCategory() == 20L) {
						double flatFee = discount.getFlatFee();
						// Flat-fee records of category 20 become shipping plus fee, replacing any
						// previous absolute amount: shipping 12.00 and a fee of 3.00 give 15.00.
						discount.setAbsoluteDiscount(cartShipTotal + flatFee);
					}
					else if (!discount.getIsAbsolute()) {
						double percentage = discount.getPercentDiscount();
						if (discount.getRuleCategory() == 20L) {
							// The percentage is used as a plain multiplier, without dividing by
							// 100: shipping 20.00 and 0.1 give 2.00. Non-absolute records of other
							// categories are left as they are.
							discount.setAbsoluteDiscount(cartShipTotal * percentage);
						}
					}
				}

			}
		}

		Vector lineItems = getLineItems();
		if (lineItems != null) {
			for (int i = 0; i < lineItems.size(); i++) {
				PricingLineItem line = (PricingLineItem)lineItems.get(i);
				// Only filled lines are converted.
				if (line != null && line.isFilled()) {
					line.convertToAbsoluteDiscounts();
				}
			}
		}
	}

	public String dumpToString() {
		StringBuffer dumpBuf = new StringBuffer();

		dumpBuf.append("CART:");
		dumpBuf.append("Vertical market = " + this.getVerticalMarket() + "\n");
		dumpBuf.append("Currency = " + this.getCurrency() + "\n");
		dumpBuf.append("Partner key = " + this.getPartnerKey() + "\n");
		dumpBuf.append("Supplier key = " + this.getSupplierID() + "\n");
		dumpBuf.append("Status code = " + this.getStatusCode() + "\n");
		dumpBuf.append("Status message = " + this.getStatusMessage() + "\n");

		dumpBuf.append("Run rules = " + this.isRunRules() + "\n");
		Timestamp effDate = getEffectivePricingDate();
		if (effDate != null) {
			dumpBuf.append("Effective pricing date = " + this.getEffectivePricingDate().toGMTString() + "\n");
		} else {
			dumpBuf.append("Effective pricing date = " + "null" + "\n");
		}

		dumpBuf.append("User key = " + this.getUserKey() + "\n");

		dumpBuf.append("LINE ITEMS:\n");
		Iterator iter = lineItems.iterator();

		while (iter.hasNext()) {

			PricingLineItem item = (PricingLineItem)iter.next();
			dumpBuf.append("    LINE ITEM:\n");
			dumpBuf.append("\n");
			dumpBuf.append(item.dumpToString());
		}

		dumpBuf.append("COUPON LINE ITEMS:\n");
		this.couponLineItems = getCouponLineItems();
		if (this.couponLineItems != null && this.couponLineItems.size() > 0) {
			iter = this.couponLineItems.iterator();

			while (iter.hasNext()) {

				PricingLineItem item = (PricingLineItem)iter.next();

				dumpBuf.append("    sku = " + item.getSKU() + "\n");

				try {
					dumpBuf.append("    pricing message = " + item.getPricingMessage() + "\n");
				} catch (ICCException icce) {
					dumpBuf.append("    ICCException encountered while getting pricing message:\n");
					dumpBuf.append("        " + icce.toString());
				}

				dumpBuf.append("    price rule message = " + item.getPriceRuleMessage() + "\n");

				dumpBuf.append("    total price = " + item.getTotalPrice() + "\n");

				dumpBuf.append("    status code = " + item.getStatusCode() + "\n");
				dumpBuf.append("    priority = " + item.getPriority() + "\n");
				dumpBuf.append("    product key = " + item.getProductKey() + "\n");
			}
		} else {
			dumpBuf.append("    No coupon line items found.\n");
		}

		dumpBuf.append("DISCOUNT VECTOR:\n");
		Vector cartDiscounts = this.getDiscounts();
		if (cartDiscounts != null) {
			iter = cartDiscounts.iterator();

			while (iter.hasNext()) {
				dumpBuf.append("    DISCOUNT:\n");
				PricingActionRecord record = (PricingActionRecord)iter.next();

				dumpBuf.append("    discount type = " + record.getDiscountType() + "\n");
				dumpBuf.append("    rule name = " + record.getRuleName() + "\n");
				dumpBuf.append("    coupon id = " + record.getCouponID() + "\n");
				dumpBuf.append("    description = " + record.getRuleDescription() + "\n");
				dumpBuf.append("    error string = " + record.getErrorString() + "\n");
				dumpBuf.append("    percent discount = " + record.getPercentDiscount() + "\n");
				dumpBuf.append("    absolute discount = " + record.getAbsoluteDiscount() + "\n");
				dumpBuf.append("    quantity applied to = " + record.getQuantityAppliedTo() + "\n");
				dumpBuf.append("    sku = " + record.getSku() + "\n");
				dumpBuf.append("    rule key = " + record.getRuleKey() + "\n");
				dumpBuf.append("    is coupon? = " + record.getIsCoupon() + "\n");
				dumpBuf.append("    rule type = " + record.getRuleType() + "\n");
				dumpBuf.append("    rule category = " + record.getRuleCategory() + "\n");
				dumpBuf.append("    is flat fee? = " + record.getIsFlatFee() + "\n");
				dumpBuf.append("    flat fee = " + record.getFlatFee() + "\n");
				dumpBuf.append("    is absolute? = " + record.getIsAbsolute() + "\n");
			}
		} else {
			dumpBuf.append("No cart-level discounts are present.\n");
		}

		dumpBuf.append("SUPPLIER TO SHIPPING CHARGE MAPPING:\n");
		Map supplierXshippingCharge = this.getSupplierXshippingCharge();
		if (supplierXshippingCharge != null) {
			Set entrySet = supplierXshippingCharge.entrySet();
			if (entrySet != null) {
				iter = entrySet.iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					dumpBuf.append("    supplierkey = " + entry.getKey() + ": shipping charge = " + entry.getValue() + "\n");
				}
			} else {
				dumpBuf.append("No supplier to shipping charge mapping is present.\n");
			}
		} else {
			dumpBuf.append("No supplier to shipping charge mapping is present.\n");
		}

		BigDecimal subtotal = this.getCartTotalBeforeAdjustments();
		dumpBuf.append("The subtotal is " + subtotal.toString() + "\n");

		try {
			BigDecimal subtotal2 = this.getCartTotalBeforeAdjustments(new Long(100));
			dumpBuf.append("The subtotal for supplier 100 is " + subtotal2.toString() + "\n");
		} catch (PricingEngineException pe) {
			dumpBuf.append("    ICCException encountered in getCartTotalBeforeAdjustments:\n");
			dumpBuf.append("        " + pe.toString());
		}

		BigDecimal adj = this.getAdjustmentsTotal();
		dumpBuf.append("The adjustments are " + adj.toString() + "\n");

		return dumpBuf.toString();
	}
}
