/*
 * Prices an inquiry list by turning its lines into PricingLineItem objects, handing them to
 * PriceCheckAPI inside a PricingCart, and copying prices, status codes and per-supplier prices
 * back onto the lines. There are two paths. One runs pricing rules, coupons, discounts and
 * shipping; the other only looks prices up. The rules path drops to the no-rules path when a saved
 * or external line's currency differs from the list's. Both paths end by asking remote suppliers
 * for fresh prices on qualifying major lines, building one request per supplier and writing the
 * replies back by line key. Protected hooks let a subclass reroute, skip or fill extra lines in
 * the rules path.
 */
package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.ICommercePricing;
import com.selnolia.api.apps.commerce.ICommerceSupplierPrice;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IPriceAvailability;
import com.selnolia.api.apps.commerce.IRdInquiryList;
import com.selnolia.api.apps.commerce.IRemotePriceAvailabilityInput;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.commerce.RemoteDistributorInfo;
import com.selnolia.api.apps.pricingMgr.PriceCheckAPI;
import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.pricingMgr.PricingCart;
import com.selnolia.api.apps.pricingMgr.PricingEngineConstants;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.api.apps.pricingMgr.SupplierShippingInfoBean;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.DistributedHeaderAdjustmentBean;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.IRdPaLineItem;
import com.selnolia.bean.simple.IRdPriceAvailability;
import com.selnolia.bean.simple.LineItemAuxBasePriceTransientBean;
import com.selnolia.bean.simple.LineItemAuxListPriceBean;
import com.selnolia.bean.simple.LineItemAuxPriceBean;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OrderAddressBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.PaAuxPriceBean;
import com.selnolia.bean.simple.PaLineItemBean;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pricing and shipping price API that orchestrates interaction with other APIs, it should only be
 * called by other bizAPIs.
 */
public class CommercePricing implements ICommercePricing {

  /**
   * Used for debug traces while supplier prices and distributed header adjustments are copied onto
   * lines.
   */
  private static final Logger log = LogManager.getLogger(CommercePricing.class);

  /**
   * Adjustment type given to a distributed header adjustment built from a coupon pricing record;
   * such beans also get the record's coupon ID.
   */
  final String ADJUSTMENT_COUPON_TYPE = "COUPON";

  /**
   * Default adjustment type for distributed header adjustments whose pricing record is not a
   * coupon; their adjustment ID stays null.
   */
  final String ADJUSTMENT_CART_TYPE = "CART";

  public CommercePricing() {}

  /**
   * Fills a list with their prices, running the pricing rules if <code>runRules</code> is set.
   *
   * @param list
   * @throws CommerceException
   */
  public void fillListWithPrices(IInquiryList list, Long partnerKey, Long customerTypeCode,
      Long currencyCode, boolean runRules) throws CommerceException {

    // Both branches use the four-argument internal helpers, which take the user key from
    // list.getOwnerKey(); the six-argument overload is the way to price for a different user.
    if (runRules) {
      fillCartWithPricesRunRules(list, partnerKey, customerTypeCode, currencyCode);
    } else {
      fillCartWithPricesNoRules(list, partnerKey, customerTypeCode, currencyCode);
    }
  }

  /**
   * Convenience method.
   *
   * @param list
   * @throws CommerceException
   * @see ICommercePricing
   */
  public void fillListWithPrices(IInquiryList list, boolean runRules)
      throws CommerceException {
    // All four keys come from the list itself, so this prices the list for its owner with the
    // list's own partner, customer type and currency.
    fillListWithPrices(list, list.getOwnersPartnerKey(), list.getCustomerTypeCode(),
        list.getCurrencyCode(), list.getOwnerKey(), runRules);
  }

  /**
   * @see ICommercePricing#fillListWithPrices(com.selnolia.api.apps.commerce.IInquiryList,
   *     java.lang.Long, java.lang.Long, java.lang.Long, java.lang.Long, boolean)
   */
  public void fillListWithPrices(IInquiryList list, Long partnerKey, Long customerTypeCode,
      Long currencyCode, Long userKey, boolean runRules) throws CommerceException {

    // Null keys are accepted here: the internal helpers replace each null partner, customer type,
    // currency or user key with the list's own value before the pricing cart is built.
    if (runRules) {
      fillCartWithPricesRunRules(list, partnerKey, customerTypeCode, currencyCode, userKey);
    } else {
      fillCartWithPricesNoRules(list, partnerKey, customerTypeCode, currencyCode, userKey);
    }
  }

  /** @see ICommercePricing#priceSKU(com.selnolia.api.apps.commerce.IRdInquiryList,String[]) */
  public PricingLineItem[] priceSKU(IRdInquiryList list, String[] skus)
      throws CommerceException {

    try {

      Vector pricingLineItems = new Vector();
      // A null or empty SKU array yields null rather than an empty array, so callers must check
      // for null.
      if (skus == null || skus.length == 0) {
        return null;
      }
      int noSkus = skus.length;
      for (int i = 0; i < noSkus; i++) {
        String sku = skus[i];

        // One pricing item per SKU, kept in input order, so element n of the result belongs to
        // skus[n].
        PricingLineItem pricingLineItem =
            (PricingLineItem) OMWrapper.getObject(PricingLineItem.class);
        pricingLineItem.setSKU(sku);
        long qty = 1L; // we always want to get prices not for quantity
        pricingLineItem.setQuantity(qty);
        pricingLineItems.add(pricingLineItem);
      }

      // Only the list's owner partner, customer type and currency are read; the list's lines play
      // no part in this lookup.
      Long partnerKey = list.getOwnersPartnerKey();
      Long customerTypeCode = list.getCustomerTypeCode();
      Long currencyCode = list.getCurrencyCode();

      // PriceCheckAPI.Check receives the same item objects that are returned below, so whatever it
      // sets on them reaches the caller.
      PriceCheckAPI.Check(pricingLineItems, null, partnerKey, customerTypeCode, currencyCode);

      // The array is presized to noSkus, which equals the vector size because each SKU added
      // exactly one item.
      return 
          (PricingLineItem[]) pricingLineItems.toArray(new PricingLineItem[noSkus]);
    } catch (ICCException e) {
      // Pricing failures surface as a CommerceException wrapping the ICCException.
      throw new CommerceException(e);
    }
  }

  /** @see ICommercePricing#priceSKU(String[], java.lang.Long, java.lang.Long, java.lang.Long) */
  public PricingLineItem[] priceSKU(String[] skus, Long partnerKey, Long customerTypeCode,
      Long currencyCode) throws CommerceException {

    try {

      // Same steps as the list-based overload, but partner, customer type and currency are passed
      // to PriceCheckAPI.Check exactly as given, nulls included, with no fallback to any list.
      Vector pricingLineItems = new Vector();
      if (skus == null || skus.length == 0) {
        return null;
      }
      int noSkus = skus.length;
      for (int i = 0; i < noSkus; i++) {
        String sku = skus[i];

        PricingLineItem pricingLineItem =
            (PricingLineItem) OMWrapper.getObject(PricingLineItem.class);
        pricingLineItem.setSKU(sku);
        long qty = 1L; // we always want to get prices not for quantity
        pricingLineItem.setQuantity(qty);
        pricingLineItems.add(pricingLineItem);
      }

      // TODO: Get rid of copy and paste. Factor this comon code into one place.
      PriceCheckAPI.Check(pricingLineItems, null, partnerKey, customerTypeCode, currencyCode);

      return 
          (PricingLineItem[]) pricingLineItems.toArray(new PricingLineItem[noSkus]);
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  // ==================== internal implementation ==================================

  /**
   * Fill the cart with the prices
   *
   * @param list <code>IInquiryList</code>.
   * @throws InquiryListAPIException
   */
  protected void fillCartWithPricesNoRules(IInquiryList list, Long partnerKey,
      Long customerTypeCode, Long currencyCode) throws InquiryListAPIException {
    // Delegates with the list owner as the pricing user; the five-argument version would also fall
    // back to the owner if handed null.
    fillCartWithPricesNoRules(list, partnerKey, customerTypeCode, currencyCode,
        list.getOwnerKey());
  }

  /**
   * Fill the cart with the prices
   *
   * @param list <code>IInquiryList</code>.
   * @throws InquiryListAPIException
   */
  protected void fillCartWithPricesRunRules(IInquiryList list, Long partnerKey,
      Long customerTypeCode, Long currencyCode) throws InquiryListAPIException {
    // Delegates with the list owner as the user key, like the no-rules variant above.
    fillCartWithPricesRunRules(list, partnerKey, customerTypeCode, currencyCode,
        list.getOwnerKey());
  }

  /**
   * Fill the cart with the prices
   *
   * @param list <code>IInquiryList</code>.
   * @throws InquiryListAPIException
   */
  protected void fillCartWithPricesNoRules(IInquiryList list, Long partnerKey,
      Long customerTypeCode, Long currencyCode, Long userKey) throws InquiryListAPIException {

    try {

      // Stays true until some collected line turns out shippable; if no line is collected at all,
      // the cart is told nothing is shippable.
      boolean noneShippable = true;
      IInquiryListLineItem[] allLines = list.getArrayOfAllLines();

      // A list without lines returns here, so neither the remote price check nor the shipping
      // charge update runs.
      if (allLines == null || allLines.length == 0) {
        return;
      }

      int noLines = allLines.length;
      Vector pricingLineItems = new Vector();
      // First pass: one pricing item for each product line whose price is not saved and whose
      // parent is null or returns true from isConfigurableNotPCP(). The second pass below pairs
      // lines with pricingLineItems by a running index, so it must select exactly the same lines
      // in the same order.
      for (int lineIdx = 0; lineIdx < noLines; lineIdx++) {
        IInquiryListLineItem lineItem = allLines[lineIdx];
        if (lineItem.isProduct() && !lineItem.isPriceSaved()) {
          IInquiryListLineItem parentLine = lineItem.getParentLine();
          if (parentLine == null || parentLine.isConfigurableNotPCP()) {

            PricingLineItem pricingLineItem =
                (PricingLineItem) OMWrapper.getObject(PricingLineItem.class);

            pricingLineItem.setSKU(lineItem.getDataBean().getSKU());
            Long qty = lineItem.getDataBean().getQuantity();
            // A line without a quantity cannot be priced; the exception built here is caught by
            // this method's own catch block and wrapped in a further InquiryListAPIException.
            if (qty == null) {
              String[] args = new String[1];
              args[0] = lineItem.getDataBean().getSKU();
              ResourceBundle rb = SelnoliaI18N
                  .getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
              String resourceString = rb.getString("CMGT_E_INVALID_QUANTITY");
              String message = MessageFormat.format(resourceString, args);
              throw new InquiryListAPIException(message);
            }
            pricingLineItem.setQuantity(qty);
            // The supplier ID has to be set before setShippable, which reads it; a line with no
            // selected supplier is therefore never marked shippable.
            pricingLineItem.setSupplierID(lineItem.getSelectedSupplier());

            // set shippable flag and Eligible for Shipping Discounts flag
            if (lineItem.isProduct()) {
              setShippable(lineItem, pricingLineItem);
              if (pricingLineItem.isShippable()) {
                noneShippable = false;
              }

              // Eligibility follows the line's product shipping discount flag and is set on each
              // collected line, shippable or not.
              setShipDiscountEligible(lineItem, pricingLineItem);
            }

            pricingLineItems.add(pricingLineItem);

          } // if (parentLine == null || ...
        } // if (lineItem.isProduct() && ...
      } // for (int lineIdx = 0; ...

      // Each null key falls back to the list's own value before the cart is built; the list
      // getters themselves may still yield null.
      if (partnerKey == null) {
        partnerKey = list.getOwnersPartnerKey();
      }

      if (customerTypeCode == null) {
        customerTypeCode = list.getCustomerTypeCode();
      }

      if (currencyCode == null) {
        currencyCode = list.getCurrencyCode();
      }

      if (userKey == null) {
        userKey = list.getOwnerKey();
      }

      // Only product pricing items go into the cart and the coupon slot gets null, matching the
      // first pass, which never collects coupon lines.
      PricingCart pricingCart =
          (PricingCart) OMWrapper.getObject(PricingCart.class, pricingLineItems, null, customerTypeCode,
              currencyCode, partnerKey, null, null, userKey);

      // Attaches each supplier's ship-to address and shipping options to the cart before pricing;
      // the method hands back the same cart object.
      pricingCart = fillPricingCartWithAdd(list, pricingCart);
      // Turning rules off is what makes this the no-rules path; the rules path sets true on an
      // otherwise similar cart.
      pricingCart.setRunRules(false);
      pricingCart.setNoneShippable(noneShippable);

      // The engine fills the pricing items in place, and the loop below reads results back from
      // those same objects.
      PriceCheckAPI.check(pricingCart, partnerKey);

      // Running index into pricingLineItems, advanced only for lines that passed the first pass's
      // filter.
      int i = 0;
      for (int lineIdx = 0; lineIdx < noLines; lineIdx++) {

        IInquiryListLineItem lineItem = allLines[lineIdx];
        // Saved and external lines were not sent to the engine in this path, so they leave the
        // loop here without advancing i.
        if (lineItem.isPriceSaved() || lineItem.isExternalProduct()) {
          // A saved or external price persists through a recalculate.
          // If its currency no longer matches the list's currency,
          // the line is flagged with an error instead.
          Long listCC = list.getCurrencyCode();
          Long itemCC = lineItem.getDataBean().getCurrencyLookupCode();

          if ((listCC == null && itemCC != null) || (listCC != null && itemCC == null)
              || (listCC != null && !(listCC.equals(itemCC)))) {
            lineItem.getDataBean().setCartLinePricingStatusCode(new Long(4021)); // Invalid
            // Currency.
            ResourceBundle rb = SelnoliaI18N
                .getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
            String msg = rb.getString("CMGT_E_INVALID_LINE_CURRENCY");
            MessageFormat formatter = new MessageFormat(msg);
            // When the line has no currency, the message is filled with an empty currency name.
            String cCode = "";

            if (itemCC != null) {
              cCode = AppsLookupHelper.getCurrencyForCode(itemCC.intValue());
            }

            Object[] args = {cCode};
            msg = formatter.format(args);
            lineItem.getDataBean().setCartLinePricingStatusMessage(msg);

          }
          continue; // Do not clobber the later current price.

        }

        if (!lineItem.isProduct() && !lineItem.isExternalProduct()) {
          continue; // For product lines only
        }

        IInquiryListLineItem parentLine = lineItem.getParentLine();
        // Children of a parent for which isConfigurableNotPCP() is false were left out of the
        // first pass, so they must not consume an index here.
        if (parentLine != null && !parentLine.isConfigurableNotPCP()) {
          continue;
        }

        PricingLineItem pricingLineItem =
            (PricingLineItem) pricingLineItems.elementAt(i);

        i++;
        // A filled item carries an engine price; otherwise its status code and message say why no
        // price was found.
        if (pricingLineItem.isFilled()) {

          // The line's list price is the engine's total price per quantity, rounded to list-price
          // precision.
          BigDecimal roundedPrice =
              CommerceUtils.roundDecimalToListPricePrecision(pricingLineItem.getDecimalTotalPricePerQuantity());
          lineItem.getDataBean().setListPrice(roundedPrice);

          // Auxiliary price types are copied only when the enableAuxPrice preference is on; it
          // defaults to false.
          if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
            CommerceUtils.copyLineItemAuxPricesFromAuxiliaryPriceList(
                lineItem.getDataBean().getLineItemAuxListPriceIterator(),
                LineItemAuxListPriceBean.class,
                pricingLineItem.getAuxDecimalTotalPricesPerQuantity(), true);
          }

          // Records every supplier price the engine returned on the line and flags the line if its
          // selected supplier got none.
          setSupplierPricesForLine(lineItem, pricingLineItem);

        } else {

          // Unfilled lines get the engine's status only when their line type is PRODUCT; a null
          // type counts as PRODUCT, and other types keep no error.
          Long lineType = lineItem.getDataBean().getLineType();
          if (lineType == null) {
            lineType = ICommerceConstants.PRODUCT; // safe default
          }
          if (lineType.compareTo(ICommerceConstants.PRODUCT) == 0) {
            // pricing is not required on dynamic lines
            lineItem.getDataBean().setCartLinePricingStatusCode(
                new Long(pricingLineItem.getStatusCode()));
            lineItem.getDataBean().setCartLinePricingStatusMessage(
                pricingLineItem.getPricingMessage());
          }
        }
      }

      // Runs after engine prices are on the lines, so remote supplier replies can overwrite the
      // list price of lines whose selected supplier is remote.
      setRemotePrices(list);

      // Copies the engine's per-supplier shipping charge onto the list.
      list.setSupplierXshippingCharge(pricingCart.getSupplierXshippingCharge());

    } catch (Exception e) {
      // Every failure, including the quantity error above and a CommerceException from
      // setSupplierPricesForLine, leaves as an InquiryListAPIException.
      throw new InquiryListAPIException(e);
    }
  }

  /**
   * Fill the cart with the prices.
   *
   * @param list <code>IInquiryList</code>.
   * @throws InquiryListAPIException
   */
  protected void fillCartWithPricesRunRules(IInquiryList list, Long partnerKey,
      Long customerTypeCode, Long currencyCode, Long userKey) throws InquiryListAPIException {

    try {

      boolean noneShippable = true;
      IInquiryListLineItem[] allLines = list.getArrayOfAllLines();

      if (allLines == null || allLines.length == 0) {
        return;
      }
      int noLines = allLines.length;
      // Holds two vectors under the keys pricingLineItems and couponPricingLineItems; a subclass
      // can change what it holds through getPricingLinesHashtable and addProductToCorrectVector.
      Hashtable pricingLinesHash = getPricingLinesHashtable();

      // First pass: builds a pricing item for each product, external and coupon line and files it
      // into the hashtable vectors in line order.
      for (int lineIdx = 0; lineIdx < noLines; lineIdx++) {
        IInquiryListLineItem lineItem = allLines[lineIdx];

        if (!(lineItem.isProduct() || lineItem.isExternalProduct() || lineItem.isCoupon())) {
          continue;
        }

        // A saved or external line whose currency differs from the list's (one side null, or both
        // set and unequal) sends the whole list through the no-rules path instead; items built so
        // far are dropped and no rules, coupons or discounts are applied.
        if (lineItem.isPriceSaved() || lineItem.isExternalProduct()) {
          Long listCC = list.getCurrencyCode();
          Long itemCC = lineItem.getDataBean().getCurrencyLookupCode();

          if ((listCC == null && itemCC != null) || (listCC != null && itemCC == null)
              || (listCC != null && !(listCC.equals(itemCC)))) {
            // Saved price has a different currency; fall back to pricing without rules.
            fillCartWithPricesNoRules(list, partnerKey, customerTypeCode, currencyCode, userKey);

            return;
          }
        }

        // The parent filter applies to product and external lines only; coupon lines are taken
        // whatever their parent.
        if (lineItem.isProduct() || lineItem.isExternalProduct()) {
          IInquiryListLineItem parentLine = lineItem.getParentLine();
          if (parentLine != null && !parentLine.isConfigurableNotPCP()) {
            continue;
          }
        }

        PricingLineItem pricingLineItem =
            (PricingLineItem) OMWrapper.getObject(PricingLineItem.class);

        if (lineItem.isProduct() || lineItem.isExternalProduct()) {
          pricingLineItem.setSKU(lineItem.getDataBean().getSKU());
        } else if (lineItem.isCoupon()) { // coupons
          // Coupons are identified to the engine by the line's name rather than by a SKU.
          pricingLineItem.setSKU(lineItem.getName());
        }

        Long qty = lineItem.getDataBean().getQuantity();
        // A null quantity, on a coupon as well as a product, aborts the whole pricing run; the
        // message names the line's SKU.
        if (qty == null) {
          String[] args = new String[1];
          args[0] = lineItem.getDataBean().getSKU();
          ResourceBundle rb = SelnoliaI18N
              .getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
          String resourceString = rb.getString("CMGT_E_INVALID_QUANTITY");
          String message = MessageFormat.format(resourceString, args);
          throw new InquiryListAPIException(message);
        }
        pricingLineItem.setQuantity(qty);

        // Saved and external lines carry their stored list price into the cart, marked filled and
        // frozen, together with the vertical market and currency names the engine expects on such
        // items.
        if (lineItem.isExternalProduct() || lineItem.isPriceSaved()) {

          BigDecimal roundedPrice =
              CommerceUtils.roundDecimalToListPricePrecision(lineItem.getDataBean().getSavedListPrice());

          List auxSavedListPriceList = null;
          if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {

            auxSavedListPriceList = CommerceUtils.buildPriceTypeListFromLineItemAuxPrices(
                lineItem.getDataBean().getLineItemAuxSavedListPriceIterator(), true, true);
          }
          pricingLineItem.setListPrice(roundedPrice, auxSavedListPriceList);
          // When the key argument is null, the list data bean's value is used; if that is null
          // too, intValue() throws a NullPointerException.
          pricingLineItem.setVerticalMarket(AppsLookupHelper
              .getCustomerTypeForCode((customerTypeCode != null ? customerTypeCode
                  : list.getDataBean().getCustomerTypeCode()).intValue()));
          pricingLineItem.setCurrency(AppsLookupHelper.getCurrencyForCode((currencyCode != null
              ? currencyCode : list.getDataBean().getCurrencyLookupCode()).intValue()));
          pricingLineItem.setFilledFlag(true);
          pricingLineItem.setFreezeFlag(true); // don't fill it if it's already filled.
        }

        // Set before setShippable below, which reads the supplier ID.
        pricingLineItem.setSupplierID(lineItem.getSelectedSupplier());

        if (lineItem.isProduct() || lineItem.isExternalProduct()) { // external products may
          // be shippable too
          setShippable(lineItem, pricingLineItem);
          if (pricingLineItem.isShippable()) {
            noneShippable = false;
          }

          // Shipping discount eligibility is set for product lines only; external lines are not
          // given one here.
          if (lineItem.isProduct()) {
            setShipDiscountEligible(lineItem, pricingLineItem);
          }
        }

        // Products go through the overridable addProductToCorrectVector; coupons go straight into
        // the coupon vector, whose order the coupon pass below relies on.
        if (lineItem.isProduct() || lineItem.isExternalProduct()) {
          pricingLinesHash = addProductToCorrectVector(lineItem, pricingLineItem, pricingLinesHash);
        } else if (lineItem.isCoupon()) { // coupons
          Vector couponPricingLineItems = (Vector) pricingLinesHash.get("couponPricingLineItems");
          couponPricingLineItems.add(pricingLineItem);
        }
      }

      // These fallbacks read customer type and currency from the list's data bean, whereas the
      // no-rules path uses the list's own getters.
      if (partnerKey == null) {
        partnerKey = list.getOwnersPartnerKey();
      }

      if (customerTypeCode == null) {
        customerTypeCode = list.getDataBean().getCustomerTypeCode();
      }

      if (currencyCode == null) {
        currencyCode = list.getDataBean().getCurrencyLookupCode();
      }

      if (userKey == null) {
        userKey = list.getOwnerKey();
      }

      // Product and coupon items go into a single cart, so one engine run sees both.
      PricingCart pricingCart =
          (PricingCart) OMWrapper.getObject(PricingCart.class, (Vector) pricingLinesHash
              .get("pricingLineItems"), (Vector) pricingLinesHash.get("couponPricingLineItems"),
              customerTypeCode, currencyCode, partnerKey, null, null, userKey);

      // The cart is set to ALL_SUPPLIERS rather than to one supplier.
      pricingCart.setSupplierID(PricingEngineConstants.ALL_SUPPLIERS);

      // The return value is not kept because the method changes and returns the same cart object.
      fillPricingCartWithAdd(list, pricingCart);

      pricingCart.setRunRules(true);
      pricingCart.setNoneShippable(noneShippable);

      // Preferences are read once here and reused in the line loop below.
      boolean orderOFIntegration =
          LegacyPreferences.getBoolean("SterlingFulfillment.OrderOFIntegration");
      boolean distributedHeaderAdjustment =
          LegacyPreferences.getBoolean("C3_Orders.DistributedHeaderAdjustment");
      boolean enableAuxPrice =
          LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false);

      // The last flag to checkPriceAndShipping is true only when both fulfillment integration and
      // distributed header adjustment are enabled; the same pair later decides whether header
      // adjustments are written onto lines.
      if (orderOFIntegration && distributedHeaderAdjustment) {
        PriceCheckAPI.checkPriceAndShipping(pricingCart, partnerKey, true, true);
      } else {
        PriceCheckAPI.checkPriceAndShipping(pricingCart, partnerKey, true, false);
      }

      // Subclass hook called after the main engine run; it does nothing here, and the null
      // argument is the pricing engine type to run.
      appSpecificPricingCall(pricingLinesHash, null, partnerKey, customerTypeCode,
          currencyCode);

      // The cart's discount records are stored on the list as returned, null included.
      Vector discountVector = pricingCart.getDiscounts();
      ListIterator discountList;
      list.setDiscountVector(discountVector);

      // Add field to IDataCart and set discount flag accordingly
      list.getDataBean().setDiscountAppliedFlagTransient(new Boolean(false));

      // The applied flag starts false and turns true at the first record whose discount type is
      // not 2; no records, or only type-2 records, leave it false.
      if (discountVector == null) {
      } else {

        discountList = discountVector.listIterator();
        PricingActionRecord actionRecord;

        while (discountList.hasNext()) {
          actionRecord = (PricingActionRecord) discountList.next();

          if (actionRecord.getDiscountType() == 2) {
            continue; // skip the shipping discount rules
          }

          // there is at least one non-shipping discount
          list.getDataBean().setDiscountAppliedFlagTransient(new Boolean(true));
          break;

        }
      } // end of else

      // Second pass over product and external lines, paired by index with the pricingLineItems
      // vector.
      int i = 0;

      for (int lineIdx = 0; lineIdx < noLines; lineIdx++) {
        IInquiryListLineItem lineItem = allLines[lineIdx];

        if (!(lineItem.isProduct() || lineItem.isExternalProduct())) {
          continue; // For product lines only
        }

        // With the default hooks this never skips; a subclass that files some products elsewhere
        // in addProductToCorrectVector must skip those same lines here, or the index below pairs
        // lines with the wrong items.
        if (appSpecificReasonToSkipLine(lineItem)) {
          continue;
        }

        IInquiryListLineItem parentLine = lineItem.getParentLine();
        if (parentLine != null && !parentLine.isConfigurableNotPCP()) {
          continue;
        }

        PricingLineItem pricingLineItem =
            (PricingLineItem) ((Vector) pricingLinesHash.get("pricingLineItems")).elementAt(i);
        i++;

        if (pricingLineItem.isFilled()) {

          // The list price is the engine's total per quantity; the base price set next is the
          // engine's decimal list price; both are rounded to list-price precision.
          BigDecimal roundedPrice =
              CommerceUtils.roundDecimalToListPricePrecision(pricingLineItem.getDecimalTotalPricePerQuantity());

          lineItem.getDataBean().setListPrice(roundedPrice);

          if (enableAuxPrice) {
            CommerceUtils.copyLineItemAuxPricesFromAuxiliaryPriceList(
                lineItem.getDataBean().getLineItemAuxListPriceIterator(),
                LineItemAuxListPriceBean.class,
                pricingLineItem.getAuxDecimalTotalPricesPerQuantity(), true);
          }

          // Aux list prices go to the base-price transient beans when enableAuxPrice is on,
          // mirroring the list-price copy above.
          roundedPrice =
              CommerceUtils.roundDecimalToListPricePrecision(pricingLineItem.getDecimalListPrice());

          lineItem.getDataBean().setBasePriceTransient(roundedPrice);

          if (enableAuxPrice) {
            CommerceUtils.copyLineItemAuxPricesFromAuxiliaryPriceList(
                lineItem.getDataBean().getLineItemAuxBasePriceTransientIterator(),
                LineItemAuxBasePriceTransientBean.class,
                pricingLineItem.getAuxDecimalListPrices(), true);
          }

          setSupplierPricesForLine(lineItem, pricingLineItem);

          // Existing distributed header adjustments are erased before new ones are added, so one
          // run's adjustments do not stack on the previous run's.
          if (orderOFIntegration && distributedHeaderAdjustment) {

            if (lineItem.getDataBean().getDistributedHeaderAdjustmentCount() > 0) {
              Iterator it = lineItem.getDataBean().getDistributedHeaderAdjustmentIterator();

              while (it.hasNext()) {
                DistributedHeaderAdjustmentBean dhaBean = (DistributedHeaderAdjustmentBean) it.next();
                dhaBean.erase();
              }
            }

            // Each OLP discount record becomes one adjustment bean on the line; a null vector
            // leaves the line with none.
            Vector<PricingActionRecord> headerAdjustments = pricingLineItem.getOLPDiscounts();

            if (headerAdjustments != null) {
              for (PricingActionRecord record : headerAdjustments) {

                DistributedHeaderAdjustmentBean dhaBean =
                    (DistributedHeaderAdjustmentBean) OMWrapper.getObject(DistributedHeaderAdjustmentBean.class);

                String adjID = null;
                String adjustmentType = ADJUSTMENT_CART_TYPE;

                if (record.getIsCoupon()) {
                  adjID = record.getCouponID();
                  adjustmentType = ADJUSTMENT_COUPON_TYPE;
                }

                dhaBean.setAdjustmentID(adjID);
                dhaBean.setAdjustmentType(adjustmentType);
                // Name and description are cut to the fulfillment size limits from OFUtil.
                dhaBean.setName(OFUtil.truncateString(record.getRuleName(),
                    OFUtil.MAX_HEADER_CHARGE_NAME_SIZE));
                dhaBean.setDescription(OFUtil.truncateString(record.getRuleDescription(),
                    OFUtil.MAX_HEADER_CHARGE_REFERENCE_SIZE));

                log.debug("############# Absolute Discount:" + record.getAbsoluteDiscount());

                BigDecimal dateObj = record.getDistributedDiscount();
                boolean isUplift = true;

                // The sign picks the category: -5.00 becomes DISCOUNT with amount 5.00, 3.00 stays
                // UPLIFT with 3.00, and a null amount is stored as UPLIFT with null.
                if (dateObj != null && dateObj.doubleValue() < 0) {
                  isUplift = false;
                }

                if (isUplift) {
                  dhaBean.setOLPCategory(OFUtil.CATEGORY_UPLIFT);
                } else {
                  dhaBean.setOLPCategory(OFUtil.CATEGORY_DISCOUNT);
                  if (dateObj != null) {
                    dateObj = dateObj.abs();
                  }
                }

                dhaBean.setAbsoluteAdjustment(dateObj);

                lineItem.getDataBean().addDistributedHeaderAdjustment(dhaBean);
              }
            }
          }

        } else {
          Long lineType = lineItem.getDataBean().getLineType();
          if (lineType == null) {
            lineType = ICommerceConstants.PRODUCT; // safe default
          }
          if (lineType.compareTo(ICommerceConstants.PRODUCT) == 0) {
            lineItem.getDataBean().setCartLinePricingStatusCode(
                new Long(pricingLineItem.getStatusCode()));
            lineItem.getDataBean().setCartLinePricingStatusMessage(
                pricingLineItem.getPricingMessage());
          }
        } // end of else
      }

      // Subclass hook run after product lines are filled and before coupon lines; it does nothing
      // here.
      doAppSpecificLineFilling(allLines, noLines, pricingLinesHash);

      // The index restarts for the coupon vector, which holds coupons in the same line order this
      // loop visits them.
      i = 0;

      // fill coupon lines
      for (int lineIdx = 0; lineIdx < noLines; lineIdx++) {
        IInquiryListLineItem lineItem = allLines[lineIdx];

        if (!lineItem.isCoupon()) {
          continue; // only for coupon lines
        }

        Vector couponPricingLineItems = (Vector) pricingLinesHash.get("couponPricingLineItems");
        PricingLineItem pricingLineItem = (PricingLineItem) couponPricingLineItems.elementAt(i);
        i++;

        if (pricingLineItem.isFilled()) {

          // A coupon line's list price is the engine's difference value for that coupon item,
          // rounded to list-price precision.
          BigDecimal roundedPrice =
              CommerceUtils.roundDecimalToListPricePrecision(pricingLineItem.getDecimalDifference());

          lineItem.getDataBean().setListPrice(roundedPrice);
        } else {
          // Unlike product lines, an unfilled coupon gets the engine status without any line-type
          // check.
          lineItem.getDataBean().setCartLinePricingStatusCode(
              new Long(pricingLineItem.getStatusCode()));
          lineItem.getDataBean().setCartLinePricingStatusMessage(
              pricingLineItem.getPricingMessage());
        } // end of else
      }

      // Cart totals are stored negated and rounded to extended-price precision; for example, a
      // total discount of 12.5 is stored as -12.5.
      BigDecimal roundedPrice =
          CommerceUtils.roundDecimalToExtPricePrecision(new BigDecimal(-pricingCart.getTotalDiscount()));

      list.getDataBean().setCartTotalDiscountTransient(roundedPrice);

      // The shipping discount total is negated and rounded the same way.
      BigDecimal roundedShippingPrice =
          CommerceUtils.roundDecimalToExtPricePrecision(new BigDecimal(-pricingCart
              .getTotalShipDiscount()));

      list.getDataBean().setCartTotalShipDiscountTransient(roundedShippingPrice);

      // Remote supplier prices are applied last, after all engine values are on the lines.
      setRemotePrices(list);

      list.setSupplierXshippingCharge(pricingCart.getSupplierXshippingCharge());
    } catch (Exception e) {
      throw new InquiryListAPIException(e);
    }
  }

  /**
   * Builds the container shared by the rules-path passes and hooks: two empty vectors under
   * pricingLineItems and couponPricingLineItems. Both keys must be present, since
   * fillCartWithPricesRunRules reads them without null checks.
   */
  protected Hashtable getPricingLinesHashtable() {
    Hashtable pricingHash = new Hashtable();
    Vector pricingLineItems = new Vector();
    Vector couponPricingLineItems = new Vector();

    pricingHash.put("pricingLineItems", pricingLineItems);
    pricingHash.put("couponPricingLineItems", couponPricingLineItems);

    return pricingHash;
  }

  /**
   * By default every product or external item goes into pricingLineItems; lineItem is unused here
   * but is available to overrides, and the returned table replaces the caller's reference.
   */
  protected Hashtable addProductToCorrectVector(IInquiryListLineItem lineItem,
      PricingLineItem pricingLineItem, Hashtable pricingLinesHash) {
    Vector pricingLineItems = (Vector) pricingLinesHash.get("pricingLineItems");
    pricingLineItems.add(pricingLineItem);
    return pricingLinesHash;
  }

  /**
   * Extension point called once after checkPriceAndShipping in the rules path, with the hashtable
   * of vectors and the pricing keys; it does nothing here.
   */
  protected void appSpecificPricingCall(Hashtable pricingLinesHash,
      Long pricingEngineTypeToRun, Long partnerKey, Long customerTypeCode, Long currencyCode)
      throws PricingEngineException {
    return;
  }

  /**
   * Returns false, so no product line is skipped in the rules path's second pass.
   */
  protected boolean appSpecificReasonToSkipLine(IInquiryListLineItem lineItem) {
    return false;
  }

  /**
   * Extension point for filling lines from the hashtable after product lines are done; it does
   * nothing here.
   */
  protected void doAppSpecificLineFilling(IInquiryListLineItem[] allLines, int noLines,
      Hashtable pricingLinesHash) throws InquiryListAPIException {
    return;
  }

  /**
   * Copies the engine's supplier prices onto the line, then checks that the line's selected
   * supplier is among them.
   */
  protected void setSupplierPricesForLine(IInquiryListLineItem lineItem,
      PricingLineItem pricingLineItem) throws CommerceException {
    try {
      log.debug("Retrieving Prices from Pricing Engine for " + lineItem + " "
          + lineItem.getDataBean().getSKU());

      // Each SupplierPrice is wrapped as an ICommerceSupplierPrice with the line's SKU and added
      // to the line through addSupplierPrice.
      Iterator supplierPrices = pricingLineItem.getSupplierPrices();
      while (supplierPrices.hasNext()) {

        SupplierPrice supplierPrice = (SupplierPrice) supplierPrices.next();
        ICommerceSupplierPrice iCommerceSupplierPrice =
            (ICommerceSupplierPrice) OMWrapper.getObject(ICommerceSupplierPrice.class,
                lineItem.getDataBean().getSKU(), supplierPrice);

        log.debug(iCommerceSupplierPrice.getSku() + " "
            + iCommerceSupplierPrice.getSupplierKey() + " "
            + iCommerceSupplierPrice.getIsSupplierRemote() + " "
            + iCommerceSupplierPrice.getPrice());
        lineItem.addSupplierPrice(iCommerceSupplierPrice);

        log.debug("Supplier Count for " + lineItem.getDataBean().getSKU()
            + " Stands At: " + lineItem.getSupplierPrices().size());
      }

      // Now see if the existing supplier on the line has a valid price
      // (i.e. the pricing engine returned a price for that supplier_key)
      // if it does not we must raise an error on the line
      lineItem.getSelectedSupplier();
      // The check covers only lines with a selected supplier that are not coupons, external
      // products or saved-price lines; the others keep their status.
      if (lineItem.getSelectedSupplier() != null && !lineItem.isCoupon()
          && !lineItem.isExternalProduct() && !lineItem.isPriceSaved()) {

        ICommerceSupplierPrice selectedSupplierPrice =
            lineItem.getSupplierPrice(lineItem.getSelectedSupplier());

        if (selectedSupplierPrice == null) {

          // no price returned for the supplier
          lineItem.getDataBean().setCartLinePricingStatusCode(new Long(2002)); // Price of the items should be confirmed.
          ResourceBundle rb = SelnoliaI18N
              .getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
          String error = rb.getString("CMGT_E_SUPPLIER_PRICING_NO_LONGER_VALID");
          lineItem.getDataBean().setCartLinePricingStatusMessage(error);
          // supplier price no longer valid
        }
      }

      log.debug("DONE - Retrieving Prices from Pricing Engine for "
          + lineItem.getDataBean().getSKU());
    } catch (Exception e) {
      // Any failure is rethrown as CommerceException; the fill methods catch it and wrap it again
      // as InquiryListAPIException.
      throw new CommerceException(e);
    }
  }

  /**
   * Use the Interchange PA architecture to get supplier-based remote prices for the line in
   * question. All of the remote supplier information is stored on the line item (key and price)
   *
   * @param list
   * @param lineKey
   * @throws CommerceException
   */
  public void fillLineWithRemotePrices(IInquiryList list, Long lineKey)
      throws CommerceException {

    try {

      IInquiryListLineItem line = list.getLineItem(lineKey);

      if (line == null) {
        // we return here because this happens if an opt/nec is being deleted.
        return;
      }

      HashMap supplierXInput = new HashMap();

      ArrayList supplierPrices = line.getSupplierPrices();

      // A line with no supplier prices needs no remote call.
      if (supplierPrices.size() <= 0) {
        return;
      }

      int numSuppliers = supplierPrices.size();

      // Unlike setRemotePrices, every remote supplier on the line is asked, whether or not it is
      // selected and whether or not its price has expired.
      for (int i = 0; i < numSuppliers; i++) {

        ICommerceSupplierPrice iCommerceSupplierPrice =
            (ICommerceSupplierPrice) supplierPrices.get(i);

        if (iCommerceSupplierPrice.getIsSupplierRemote()) {

          Long remoteSupplierKey = iCommerceSupplierPrice.getSupplierKey();

          // Get remote input and add the line to it
          IRemotePriceAvailabilityInput input =
              (IRemotePriceAvailabilityInput) supplierXInput.get(remoteSupplierKey);

          // One request per remote supplier key, created on first use and reused for later entries
          // with that key.
          if (input == null) {
            input = getRemoteInput(list, remoteSupplierKey);
            supplierXInput.put(remoteSupplierKey, input);
          }

          // Add major line
          PaLineItemBean paLineItemBean = getPaLineItemBean(line);

          input.addPaLineItemBean(paLineItemBean);

          // Get minor lines
          Vector v = line.getMinorLines();

          // Add configurable minor lines that contribute their prices
          int numMinors = v.size();
          // Minor lines whose price is not included in the major line are priced separately and
          // travel in the same request.
          for (int j = 0; j < numMinors; j++) {
            IInquiryListLineItem minorLine = (IInquiryListLineItem) v.get(j);

            if (!minorLine.getIsPriceIncluded()) {

              paLineItemBean = getPaLineItemBean(minorLine);
              input.addPaLineItemBean(paLineItemBean);
            }
          }
        }
      }

      // Returns once every supplier request has reported finished.
      PriceAvailabilityResponses responses = sendPAMessage(supplierXInput);

      // Writes the replies onto the list's lines, matched by line key.
      replaceSupplierPricesWithRemotePrices(list, responses);

    } catch (Exception e) {
      throw new CommerceException(e);
    }
  }

  /**
   * Fetches prices from remote suppliers for major lines whose remote supplier prices have
   * expired, and replaces the supplier prices on those lines with the remote prices.
   *
   * @param list IInquiryList
   * @throws InquiryListAPIException
   */
  protected void setRemotePrices(IInquiryList list) throws InquiryListAPIException {

    try {

      // Maps each remote supplier key to the request being built for it, so each supplier receives
      // one request covering all its lines.
      HashMap supplierXInput = new HashMap();

      // Only major lines are examined; their minor lines join the request in the loop below.
      Iterator majorLines = list.getMajorLineItems();
      while (majorLines.hasNext()) {
        IInquiryListLineItem line = (IInquiryListLineItem) majorLines.next();

        boolean doRemotePriceCheck = false;
        Long remoteSupplierKey = null;

        Long lineSupplierKey = line.getSelectedSupplier();
        // With a selected supplier, the remote call happens only when that supplier's price is
        // remote and the line's price is marked expired.
        if (lineSupplierKey != null) {
          // the selected supplier is a remote supplier and we have
          // stale prices
          ICommerceSupplierPrice iCommerceSupplierPrice =
              line.getSupplierPrice(lineSupplierKey);
          if (iCommerceSupplierPrice != null && iCommerceSupplierPrice.getIsSupplierRemote()
              && line.getIsPriceExpired()) {
            doRemotePriceCheck = true;
            remoteSupplierKey = lineSupplierKey;
          }
        } else {
          // there is only one supplier and it is remote
          ArrayList supplierPrices = line.getSupplierPrices();
          // Without a selected supplier, the call happens when the line has exactly one supplier
          // price and it is remote; expiry is not checked in this case, and none or several
          // suppliers mean no call.
          if (supplierPrices.size() == 1) {

            ICommerceSupplierPrice iCommerceSupplierPrice =
                (ICommerceSupplierPrice) supplierPrices.get(0);
            if (iCommerceSupplierPrice.getIsSupplierRemote()) {
              doRemotePriceCheck = true;
              remoteSupplierKey = iCommerceSupplierPrice.getSupplierKey();
            }
          }
        }

        if (doRemotePriceCheck) {
          // Get remote input and add the line to it
          IRemotePriceAvailabilityInput input =
              (IRemotePriceAvailabilityInput) supplierXInput.get(remoteSupplierKey);

          if (input == null) {
            input = getRemoteInput(list, remoteSupplierKey);
            supplierXInput.put(remoteSupplierKey, input);
          }

          // Add major line
          PaLineItemBean paLineItemBean = getPaLineItemBean(line);

          input.addPaLineItemBean(paLineItemBean);

          // Get minor lines
          Vector v = line.getMinorLines();

          // Add configurable minor lines that contribute their prices
          int numMinors = v.size();
          for (int i = 0; i < numMinors; i++) {
            IInquiryListLineItem minorLine = (IInquiryListLineItem) v.get(i);

            if (!minorLine.getIsPriceIncluded()) {

              paLineItemBean = getPaLineItemBean(minorLine);
              input.addPaLineItemBean(paLineItemBean);
            }
          }
        }
      }

      // Call remote vendors
      PriceAvailabilityResponses responses = sendPAMessage(supplierXInput);

      // Replace supplier prices on the line with remote prices
      replaceSupplierPricesWithRemotePrices(list, responses);

    } catch (ICCException e) {
      // Only ICCException is converted here; runtime exceptions reach the caller unchanged.
      throw new InquiryListAPIException(e);
    }
  }

  /**
   * Applies each supplier's reply to the list. A successful reply updates the status, the supplier
   * price and possibly the list price of each line it names. A failed reply marks every line that
   * was in the request with status 3003 and clears that supplier's price.
   */
  protected void replaceSupplierPricesWithRemotePrices(IInquiryList list,
      PriceAvailabilityResponses responses) throws ICCException {

    int numResponses = responses.getResponses().size();

    for (int i = 0; i < numResponses; i++) {

      IPriceAvailability response = (IPriceAvailability) responses.getResponses().get(i);

      boolean isSuccesful = response.getIsSuccessful();

      if (isSuccesful) {

        IRdPriceAvailability iRdPriceAvailability = response.getDataBean();

        // Each PA line in a successful reply is matched back to a list line by its line key.
        Iterator iter = iRdPriceAvailability.getPaLineItemIterator();

        while (iter.hasNext()) {

          IRdPaLineItem iRdPaLineItem = (IRdPaLineItem) iter.next();

          // The supplier key comes from the request rather than the reply line, so every line in
          // this reply is credited to that distributor.
          Long supplierKey =
              response.getRemotePriceAvailabilityInput().getRemoteDistributorInfo()
                  .getDistributorKey();

          Long lineKey = iRdPaLineItem.getLineKey();
          IInquiryListLineItem iInquiryListLineItem = list.getLineItem(lineKey);

          // Keys that no longer resolve to a list line are ignored.
          if (iInquiryListLineItem != null) {

            BigDecimal supplierPrice = null;
            List supplierAuxPrices = null;
            int statusCode = 0;
            String iRdPaLineItemStatusCode = iRdPaLineItem.getStatusCode();

            // A missing status counts as 0; the string is parsed with new Integer, so a
            // non-numeric code throws NumberFormatException out of this method.
            if (iRdPaLineItemStatusCode != null) {
              statusCode =
                  new Integer(iRdPaLineItemStatusCode).intValue();
            }

            // 2002: price of the items should be confirmed
            if (statusCode != 2002) {
              // For status 2002 price and aux prices stay null, which then clears the supplier's
              // stored price below.
              supplierPrice = iRdPaLineItem.getSellerPrice();
              supplierAuxPrices = getAuxPriceList(iRdPaLineItem);
            }

            // 2001 and 0 are an OK status codes
            if (statusCode == 0 || statusCode == 2001) {
              iInquiryListLineItem.getDataBean().setCartLinePricingStatusCode(
                  new Long(0));
              iInquiryListLineItem.getDataBean().setCartLinePricingStatusMessage(null);
            } else {
              // For any other code, the message text comes from the response's own lookup for that
              // code.
              String error = response.getLineLevelErrorMessage(new Long(statusCode));

              iInquiryListLineItem.getDataBean().setCartLinePricingStatusCode(
                  new Long(statusCode));
              iInquiryListLineItem.getDataBean().setCartLinePricingStatusMessage(error);

            }

            ICommerceSupplierPrice iCommerceSupplierPrice =
                iInquiryListLineItem.getSupplierPrice(supplierKey);

            // An existing record for this supplier is updated in place; otherwise a new record
            // flagged as remote is added with the reply's price.
            if (iCommerceSupplierPrice != null) {
              iCommerceSupplierPrice.setPrice(supplierPrice);
              iCommerceSupplierPrice.setAuxPrices(supplierAuxPrices);
            } else {

              iCommerceSupplierPrice =
                  (ICommerceSupplierPrice) OMWrapper.getObject(ICommerceSupplierPrice.class,
                      iInquiryListLineItem.getDataBean().getSKU(), supplierKey, null,
                      new Boolean(true), supplierPrice);

              iCommerceSupplierPrice.setAuxPrices(supplierAuxPrices);
              iInquiryListLineItem.addSupplierPrice(iCommerceSupplierPrice);
            }

            Long selectedSupplier = iInquiryListLineItem.getSelectedSupplier();

            // The remote price becomes the line's list price only when the reply's supplier is the
            // line's selected supplier.
            if (selectedSupplier != null && selectedSupplier.equals(supplierKey)) {
              iInquiryListLineItem.getDataBean().setListPrice(
                  CommerceUtils.roundDecimalToListPricePrecision(supplierPrice));

              ListIterator auxPriceIterator = null;
              if (supplierAuxPrices != null) {
                auxPriceIterator = supplierAuxPrices.listIterator();
              }

              // The aux iterator is built whatever the preference, but the copy happens only when
              // enableAuxPrice is on.
              if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
                CommerceUtils.copyLineItemAuxPrices(
                    iInquiryListLineItem.getDataBean().getLineItemAuxListPriceIterator(),
                    LineItemAuxListPriceBean.class, auxPriceIterator, true);
              }
            }
          }
        }
      } else {
        // all prices get nullified if there is an error
        Long supplierKey =
            response.getRemotePriceAvailabilityInput().getRemoteDistributorInfo()
                .getDistributorKey();

        // The error text defaults to CMGT_E_PRICING_ERROR and is replaced by the exception's
        // message when that message is not blank.
        ResourceBundle rb = SelnoliaI18N
            .getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
        String error = rb.getString("CMGT_E_PRICING_ERROR");

        Exception e = response.getException();
        if (e != null) {
          error = e.getMessage();
          if (error == null || error.trim().length() == 0) {
            error = rb.getString("CMGT_E_PRICING_ERROR");
          }
        }

        // Lines are taken from the request that was sent, so every line in it is marked; a null
        // array leaves the list untouched.
        PaLineItemBean[] paLineItemBeanList =
            response.getRemotePriceAvailabilityInput().getPaLineItemBeans();
        if (paLineItemBeanList != null) {
          for (int j = 0; j < paLineItemBeanList.length; j++) {

            IRdPaLineItem iRdPaLineItem = paLineItemBeanList[j];

            Long lineKey = iRdPaLineItem.getLineKey();
            IInquiryListLineItem iInquiryListLineItem = list.getLineItem(lineKey);
            if (iInquiryListLineItem != null) {
              iInquiryListLineItem.getDataBean().setCartLinePricingStatusCode(new Long(3003));
              iInquiryListLineItem.getDataBean().setCartLinePricingStatusMessage(error);

              ICommerceSupplierPrice iCommerceSupplierPrice =
                  iInquiryListLineItem.getSupplierPrice(supplierKey);

              // The supplier's price and aux prices end up null whether the record already existed
              // or is created here.
              if (iCommerceSupplierPrice != null) {
                iCommerceSupplierPrice.setPrice(null);
                iCommerceSupplierPrice.setAuxPrices(null);
              } else {

                iCommerceSupplierPrice =
                    (ICommerceSupplierPrice) OMWrapper.getObject(ICommerceSupplierPrice.class,
                        iInquiryListLineItem.getDataBean().getSKU(), supplierKey, null,
                        new Boolean(true), null);

                iCommerceSupplierPrice.setAuxPrices(null);

                iInquiryListLineItem.addSupplierPrice(iCommerceSupplierPrice);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Builds one request line from a list line: SKU, quantity and line key. The parent key is null
   * even for minor lines, so replies are matched back by line key alone.
   */
  protected PaLineItemBean getPaLineItemBean(IInquiryListLineItem line)
      throws ICCException {

    PaLineItemBean paLineItemBean =
        (PaLineItemBean) OMWrapper.getObject(PaLineItemBean.class);
    paLineItemBean.setBuyerSKU(line.getDataBean().getSKU());
    paLineItemBean.setQuantity(line.getDataBean().getQuantity());
    paLineItemBean.setParentLineKey(null);
    paLineItemBean.setLineKey(line.getDataBean().getLineKey());

    return paLineItemBean;
  }

  /**
   * Creates an empty request for one remote supplier with the list's currency and customer type. A
   * null business ID becomes an empty string, and that value fills both string fields of
   * RemoteDistributorInfo.
   */
  protected IRemotePriceAvailabilityInput getRemoteInput(IInquiryList list,
      Long remoteSupplierKey) throws ICCException {
    IRemotePriceAvailabilityInput input =
        (IRemotePriceAvailabilityInput) OMWrapper.getObject(IRemotePriceAvailabilityInput.class);

    input.setCurrencyCode(list.getCurrencyCode());
    input.setCustomerType(list.getCustomerTypeCode());

    String organizationID = list.getDataBean().getBusinessID();
    if (organizationID == null) {
      organizationID = "";
    }

    RemoteDistributorInfo remoteDistributorInfo =
        new RemoteDistributorInfo(remoteSupplierKey, organizationID, organizationID);

    input.setRemoteDistributorInfo(remoteDistributorInfo);
    return input;
  }

  /**
   * Starts one threaded price-availability call per supplier key, all reporting into one shared
   * PriceAvailabilityResponses sized to the supplier count, then loops until getFinished() reaches
   * that count. With an empty map the count is 0 and the method returns at once with no responses.
   */
  protected PriceAvailabilityResponses sendPAMessage(HashMap supplierXInput)
      throws ICCException {

    Set s = supplierXInput.keySet();
    int numSuppliers = s.size();

    PriceAvailabilityResponses responses = new PriceAvailabilityResponses(numSuppliers);

    Iterator setIter = s.iterator();
    while (setIter.hasNext()) {

      Long remoteSupplierKey = (Long) setIter.next();
      IRemotePriceAvailabilityInput input =
          (IRemotePriceAvailabilityInput) supplierXInput.get(remoteSupplierKey);

      IPriceAvailability iPriceAvailability =
          (IPriceAvailability) OMWrapper.getObject(IPriceAvailability.class);

      // The response holder is attached before the threaded call starts, since that call reports
      // its result into it.
      iPriceAvailability.setResponse(responses);
      iPriceAvailability.doPriceAvailabilityThreaded(input);
    }

    while (responses.getFinished() < numSuppliers) {
      // Busy Wait for all to finish
    }
    return responses;
  }

  /**
   * Converts a reply line's auxiliary prices into LineItemAuxPriceBean objects holding price and
   * price type code, in iterator order. A null line gives null; a line without aux prices gives an
   * empty list.
   */
  public static List getAuxPriceList(IRdPaLineItem paLineItem) throws ICCException {

    if (paLineItem == null) {
      return null;
    }

    ListIterator li = paLineItem.getPaAuxPriceIterator();

    List result = new ArrayList();

    while (li.hasNext()) {

      PaAuxPriceBean paAuxPrice = (PaAuxPriceBean) li.next();

      IDataLineItemAuxPrice auxPrice =
          (IDataLineItemAuxPrice) OMWrapper.getObject(LineItemAuxPriceBean.class);

      auxPrice.setPrice(paAuxPrice.getPrice());
      auxPrice.setPriceTypeCode(paAuxPrice.getPriceTypeCode());

      result.add(auxPrice);
    }

    return result;
  }

  /**
   * Collects each order header's ship-to details and shipping options into a map keyed by supplier
   * key and sets it on the cart. Headers without a supplier key are skipped. The list's data bean
   * must be an OrderInquiryListBean, or the cast fails.
   */
  protected PricingCart fillPricingCartWithAdd(IInquiryList list,
      PricingCart pricingCart) throws ICCException {

    Map supplierXAddresses = new HashMap();
    Iterator headerItr =
        ((OrderInquiryListBean) list.getDataBean())
            .getOILHeaderIterator();

    // Put shipping addresses keyed on supplier key to the pricing cart
    while (headerItr.hasNext()) {
      OILHeaderBean oilHeader = (OILHeaderBean) headerItr.next();

      Long headerSupKey = oilHeader.getSupplierKey();

      if (headerSupKey != null) {

        OrderAddressBean orderAddressBean = oilHeader.getShipOrderAddressBean();

        SupplierShippingInfoBean supplierShippingInfoBean =
            (SupplierShippingInfoBean) OMWrapper.getObject(SupplierShippingInfoBean.class);

        supplierShippingInfoBean.setStateCode(orderAddressBean.getStateCode());
        supplierShippingInfoBean.setCity(orderAddressBean.getCity());
        supplierShippingInfoBean.setCountryCode(orderAddressBean.getCountryCode());
        supplierShippingInfoBean.setCountry(orderAddressBean.getCountry());
        supplierShippingInfoBean.setPostalCode(orderAddressBean.getPostalCode());
        supplierShippingInfoBean.setShipComplete(oilHeader.getShipComplete());
        supplierShippingInfoBean.setShippingMethod(oilHeader.getShippingMethodCode());

        // HashMap.put replaces any earlier entry, so if two headers share a supplier key the later
        // one wins.
        supplierXAddresses.put(oilHeader.getSupplierKey(), supplierShippingInfoBean);
      }
    }

    pricingCart.setSupplierXAddress(supplierXAddresses);

    return pricingCart;
  }

  /* Sets the shippable flag on the PricingLineItem, used for order discounts */
  protected PricingLineItem setShippable(IInquiryListLineItem lineItem,
      PricingLineItem pricingLineItem) throws InquiryListAPIException {

    // True only when the item already has a supplier ID and the line is shipped, so callers must
    // set the supplier ID first; the same item is returned.
    if ((pricingLineItem.getSupplierID() != null) && lineItem.getIsShipped()) {

      pricingLineItem.setShippable(true);
    } else {

      pricingLineItem.setShippable(false);
    }

    return pricingLineItem;
  }

  protected PricingLineItem setShipDiscountEligible(IInquiryListLineItem lineItem,
      PricingLineItem pricingLineItem) throws InquiryListAPIException {

    // Eligible only when the line has a product whose shipping discount flag is set; a line with
    // no product is marked not eligible, and the same item is returned.
    if ((lineItem.getIBizProduct() != null)
        && lineItem.getIBizProduct().getShippingDiscountFlag()) {

      pricingLineItem.setEligibleForShipDiscounts(true);
    } else {

      pricingLineItem.setEligibleForShipDiscounts(false);
    }

    return pricingLineItem;
  }
}
