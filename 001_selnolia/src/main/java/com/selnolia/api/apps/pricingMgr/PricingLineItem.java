package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.pricingMgr.pmSelnolia.rules.PricingContext;
import com.selnolia.apps.pricingMgr.pmSelnolia.rules.PricingRulesEngine;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.PriceLineDataBean;

import java.io.PrintStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
 * A priced line item. List price, discount, difference and the discounts vector feed a
 * PriceCalculator. The derived base, unit and total prices are cached in fields, and resetValues
 * clears them whenever one of those inputs is set.
 */
public class PricingLineItem implements Serializable, Cloneable {

  protected int priority = 0;
  /**
   * Defaults to 1, so an item that never had a quantity set is totalled as one unit.
   */
  protected long quantity = 1;
  protected boolean done = false;
  protected boolean converted = false;
  protected boolean freezeFlag = false;

  protected String sku = null;
  protected String currency = null;
  protected String verticalMarket = null;
  protected Long verticalKey = null;
  protected String pricingMessage = null;
  protected String priceRuleMessage = null;

  /**
   * These three start at zero rather than null because the calculator always receives them, and
   * the dump methods print them unchecked.
   */
  protected BigDecimal listPrice = new BigDecimal(0);
  protected BigDecimal discount = new BigDecimal(0);
  protected BigDecimal difference = new BigDecimal(0);

  /**
   * Null here means "not computed yet". The getters fill these lazily, and every setter of a
   * pricing input calls resetValues so stale values are not returned.
   */
  protected BigDecimal basePrice = null;
  protected BigDecimal totalPrice = null;
  protected BigDecimal unitPrice = null;

  protected Long productKey = null;

  private boolean entitled = false;
  private java.lang.Long key   = null;
  /**
   * Passed as-is to the PriceCalculator, and walked by the dumps and by
   * convertToAbsoluteDiscounts, which cast each element to PricingDiscount.
   */
  protected Vector discounts = new Vector();
  /**
   * Stays null until setOLPDiscounts or addOLPDiscountItem is called, so readers must allow for
   * null.
   */
  protected Vector<PricingActionRecord> OLPDiscounts = null;
  protected java.lang.Long supplierID = null;
  protected String supplierName = null;
  protected boolean supplierPricesRemote = false;
  /**
   * Keyed by supplier ID, so adding a second SupplierPrice for the same supplier replaces the
   * first.
   */
  protected HashMap supplierPrices = new HashMap();
  protected Long pricePriority = null;
  protected Long priceListPricePriority = null;
  protected Map<String, Object> customFieldMap;

  /**
   * Elements are cast to PricingLineItemMessage in getPricingMessage and getStatusCode, so only
   * that type may be added through addAlternativePrice.
   */
  private Vector alternativePrices = new Vector();

  /**
   * The message keys used in getPricingMessage are looked up in this bundle.
   */
  protected ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");

  private static final Logger LOG = LogManager.getLogger(PricingLineItem.class);

  /**
   * auxPriceBeanList is the source data. auxPrices is built from it lazily by getAuxPrices, or
   * supplied directly through setListPrice(BigDecimal, List).
   */
  private AuxPriceLineListBean auxPriceBeanList = null;
  private List auxPrices = null;
  /**
   *  Kind of price currently assigned to the IAuxiliaryPrice objects
   *  in auxPrices; 0 when none has been assigned.
   */
  public int auxPriceContents = 0;

  public Timestamp startDate = null;
  public Timestamp endDate = null;

  private boolean isShippable = false;
  private boolean isEligibleForShipDiscounts = true;

  /**
   * Set together by setLineItemContext; getContextTieredPricingRules and runRulesOnItem read them.
   */
  private Long contextPricelistKey = null;
  private Vector contextPricingRules = null;
  private PricingContext contextForPricing = null;

  /**
   * Sets the SKU associated with the Line Item.
   *
   * @param sku The SKU to set on the line item.
   */
  public void setSKU(String sku) {
    this.sku = sku;
    resetValues();
  }

  /**
   * Sets the quanity on the line item
   *
   * @param quantity The quantity to set on the line item
   */
  public void setQuantity(long quantity) {
    this.quantity = quantity;
    // Quantity is the multiplier for the total, so the cached total must be dropped here.
    resetValues();
  }

  /**
   * Sets the currency associated with price on the line item.
   *
   * @param currency The currency to set on the line item.
   */
  public void setCurrency(String currency) {
    this.currency = currency;
    resetValues();
  }

  /**
   * Sets the list price on the line item.
   *
   * @param listPrice double
   */
  public void setListPrice(double listPrice) {
    this.listPrice = new BigDecimal(listPrice);
    resetValues();
  }

  /**
   * Sets the list price on the line item.
   *
   * @param listPrice BigDecimal
   */
  public void setListPrice(BigDecimal listPrice) {
    this.listPrice = listPrice;
    resetValues();
  }

  /**
   * Sets the list price on the line item as well as
   * other auxiliary prices.
   *
   * @param listPrice BigDecimal
   * @param auxListPrices List
   */
  public void setListPrice(
      BigDecimal listPrice,
      List auxListPrices
      ) {

    // The supplied list replaces any built one while the bean list is left alone. With contents at
    // 0 and a non-null list, the next getAuxPrices call stamps the kind onto these objects instead
    // of rebuilding them.
    auxPrices = auxListPrices;
    auxPriceContents = 0;

    // Runs after the aux fields are set; it also clears the cached base, unit and total prices.
    setListPrice(listPrice);

  }

  /**
   * Sets the discount on the line item.
   *
   * @param discount The double value of discount to set
   */
  public void setDiscount(double discount) {
    this.discount = new BigDecimal(discount);
    resetValues();
  }

  /**
   * Sets the discount on the line item.
   *
   * @param discount The BigDecimal value of discount to set
   */
  public void setDiscount(BigDecimal discount) {
    this.discount = discount;
    resetValues();
  }

  /**
   * Sets the difference on the line item.
   * Difference is equal to the delta between the US list
   * Price and the local list price .
   *
   * @param d The value for difference.
   */
  public void setDifference(double d) {
    // This overload goes through the decimal string of the double, so 0.1 stays 0.1, while new
    // BigDecimal(double) keeps the exact binary value of the argument.
    this.difference = new BigDecimal("" + d);
    resetValues();
  }

  /**
   * Returns the custom field map of this line item.
   *
   * @return custom field Map - returns null if no custom fields have been defined for this line item
   */
  public Map<String, Object> getCustomFields()
  {
    return customFieldMap;
  }

  /**
   * Assigns the custom fields to the line item.
   *
   * @param customFieldMap - Map of custom fields for the line item
   */
  public void setCustomFields(Map<String, Object> customFieldMap)
  {
    this.customFieldMap = customFieldMap;
  }

  /**
   * Sets the difference on the line item.
   * Difference is equal to the delta between the US list
   * Price and the local list price .
   *
   * @param difference The value for difference.
   */
  public void setDifference(BigDecimal difference) {
    this.difference = difference;
    resetValues();
  }

  /**
   * Sets the total price on the line item. Use
   * this method to set the total price only
   * in the cases where a pricing engine does
   * not support individual computation of
   * listprice/discount/difference.
   *
   * @param totalPrice double
   */
  public void setTotalPrice(double totalPrice) {
    // Does not call resetValues. getDecimalTotalPrice returns this value directly instead of unit
    // price times quantity, until another pricing setter clears it.
    this.totalPrice = new BigDecimal(totalPrice);
  }

  /**
   * Sets the total price on the line item. Use
   * this method to set the total price only
   * in the cases where a pricing engine does
   * not support individual computation of
   * listprice/discount/difference.
   *
   * @param totalPrice BigDecimal
   */
  public void setTotalPrice(BigDecimal totalPrice) {
    this.totalPrice = totalPrice;
  }

  /**
   * Sets the message on the line item.
   *
   * @param pricingMessage The message to set on the line item.
   */
  public void setPricingMessage(String pricingMessage) {
    // Ignored by getPricingMessage while priority is 3, which substitutes the success message.
    this.pricingMessage = pricingMessage;
  }

  /**
   * sets the vertical market to price on
   *
   * @param verticalMarket The vertical market to be used in pricing
   */
  public void setVerticalMarket(String verticalMarket) {
    this.verticalMarket = verticalMarket;
    resetValues();
  }

  /**
   * sets the vertical market to price on by its code
   *
   * @param key The vertical market code to be used in pricing
   */
  public void setVerticalMarket(Long key) {
    // Only the code is stored; getVerticalMarket replaces the name from a lookup on this code at
    // each call.
    this.verticalKey = key;
    resetValues();
  }

  /**
   * marks the price filling related
   * operations on the line item completed or not
   *
   * @param done Boolean that represents the status
   */
  public void setFilledFlag(boolean done) {
    this.done = done;
  }

  /**
   * Accesses the SKU of the Line Item.
   *
   * @return String containing the SKU.
   */
  public String getSKU() {
    return sku;
  }

  /**
   * Accesses the quantity of a line item.
   *
   * @return long containing the quantity.
   */
  public long getQuantity() {
    return quantity;
  }

  /**
   * Retrieves the currency of the Line Item.
   *
   * @return The currency of the line item.
   */
  public String getCurrency() {
    return currency;
  }

  /**
   * Returns the list price of the line item as
   * a BigDecimal.
   *
   * @return BigDecimal containing the list price
   */
  public BigDecimal getDecimalListPrice() {
    return listPrice;
  }

  /**
   * Retrieves the list price of the line item.
   *
   * @return double representing the list price
   */
  public double getListPrice() {
    return listPrice.doubleValue();
  }

  /**
   * Retrieves the base price of the line item.
   *
   * @return double containing the basePrice
   */
  public double getBasePrice() {
    return getDecimalBasePrice().doubleValue();
  }

  /**
   * Returns the base price of the line item as
   * a BigDecimal. Base price is the price obtained
   * by the component of list price after
   * subtracting discount.
   * The value is computed once the line item is filled
   * and cached until a price related value changes.
   *
   * @return BigDecimal containing the decimalBasePrice,
   *         zero if the line item is not filled,
   *         or null if the calculator could not be created.
   */
  public BigDecimal getDecimalBasePrice() {

    // A cached value is returned even if the filled flag has changed since it was computed.
    if (basePrice != null) {
      return basePrice;
    }

    if (isFilled()) {
       PriceCalculator calculator;
      try {
        // The calculator is created per call from the current inputs. On ObjMgrException, null is
        // returned and nothing is cached, so the next call tries again.
        calculator = (PriceCalculator)
          OMWrapper.getObject(PriceCalculator.class, listPrice,
              discount, difference, discounts);
        this.basePrice = calculator.getBasePrice();
      } catch (ObjMgrException icce) {
        icce.printStackTrace();
        return null;
      }
    } else {
      // An unfilled item caches zero, not null.
      this.basePrice = new BigDecimal(0.0);
    }

    return basePrice;

  }

  /**
   * returns the absolute discount value
   * represented as a BigDecimal
   *
   * @return BigDecimal representing the underlying component
   */
  public BigDecimal getDecimalDiscount() {
    return discount;
  }

  /**
   * returns the absolute discount value
   * represented as a double
   *
   * @return double representing the underlying component
   */
  public double getDiscount() {
    return discount.doubleValue();
  }

  /**
   * returns the difference between the US list
   * Price and the local list price represented as a BigDecimal.
   *
   * @return BigDecimal representing the underlying component
   */
  public BigDecimal getDecimalDifference() {
    return difference;
  }

  /**
   * returns the difference between the US list
   * Price and the local list price represented as a double.
   *
   * @return double representing the underlying component
   */
  public double getDifference() {
    return difference.doubleValue();
  }

  /**
   * Retrieves the message on the Line Item.
   * A success message is returned when the priority indicates
   * success. Otherwise the assigned message is returned; if none
   * was assigned, a message is built from the alternative prices,
   * or an "unavailable" message is used when there are none.
   *
   * @return the pricing message
   */
  public String getPricingMessage() throws ICCException {

    // Side effect: a filled item's total is computed and cached here.
    if (isFilled()) {
      totalPrice = getDecimalTotalPrice();
    }

    // Priority 3 counts as success, and the success text overwrites any assigned message.
    if (priority == 3) {

      pricingMessage = rb.getString("Pricing request is successfully processed");

    } else {

      // A message built by an earlier call is stored in the field, so later calls return it
      // without rebuilding, even if alternatives were added since.
      if (pricingMessage != null) {

        return pricingMessage;

      } else {

        if (!isAnyAlternative()) {
          // Stored too, so adding alternatives afterwards does not change this message.
          pricingMessage = rb.getString("Pricing infomation unavailable");
        } else {
          if (pricingMessage == null) {
            StringBuffer sb = new StringBuffer(rb.getString("Pricing infomation available in other currencies and vertical markets") + "\n");
            String asb[] = new String[alternativePrices.size()];
            int index = 0;
            for (int i = 0; i < alternativePrices.size(); i ++) {
              StringBuffer lsb = new StringBuffer();
              // Entry numbers come from index, which counts appended entries only. Skipped empty
              // or duplicate messages leave no gap: alternatives "A", "a", "B" give entry 1 for A
              // and entry 2 for B.
              MessageFormat form = new MessageFormat(rb.getString("PricingMgr_Pricing_Message_Alternative"));
              Object[] errorArgs = {String.valueOf(index + 1)};
              String message = form.format(errorArgs);
              lsb.append(message);
              PricingLineItemMessage p = (PricingLineItemMessage)alternativePrices.elementAt(i);
              asb[i] = p.getPricingMessage();
              // Empty alternative messages produce no entry.
              if (asb[i].length() > 0) {
                form = new MessageFormat(rb.getString("PricingMgr_Pricing_Message_Entry"));
                Object[] errorArg = {asb[i]};
                message = form.format(errorArg);
                lsb.append(message);
                boolean append = true;
                // Duplicates are found case-insensitively against every earlier alternative,
                // whether or not that earlier one was appended.
                for (int j = 0; j < i; j ++) {
                  if (asb[i].equalsIgnoreCase(asb[j]))
                    append = false;
                }
                if (append) {
                  sb.append(lsb.toString());
                  index ++;
                }
              }
            }
            pricingMessage = sb.toString();
          }
        }
      }
    }

    return pricingMessage;
  }

  /**
   * gets the vertical market that was priced on.
   * If a vertical market code was set, the name is looked up;
   * null is returned if the lookup fails.
   *
   * @return String rep of the vertical market
   */
  public String getVerticalMarket() {
    // A code, when present, takes precedence over a name set by setVerticalMarket(String). If the
    // lookup throws, the stored name is cleared to null and stays null.
    if (verticalKey != null) {
      try{
        verticalMarket = AppsLookupHelper.getCustomerTypeForCode(verticalKey.intValue());
      } catch(ICCException e) {
        verticalMarket = null;
      }
    }
    return verticalMarket;
  }

  /**
   * sets the rule message on the line item.
   *
   * @param ruleMessage The rule message to set on the line item.
   */
  public void setPriceRuleMessage(String ruleMessage) {
    this.priceRuleMessage = ruleMessage;
  }


  /**
   * Retrieves the rule message on the Line Item.
   *
   * @return String The message if there was one assigned,
   * or null if there is no message assigned
   */
  public String getPriceRuleMessage() {
    return priceRuleMessage;
  }


  /**
   * Retrieves the filled status of the line item.
   *
   * @return boolean indicating the flag status.
   */
  public boolean isFilled() {
    return done;
  }

  /**
   * Retrieves a boolean indicating if there's any alternate
   * price that could be returned for the lineItem.
   *
   * @return boolean indicating the flag status.
   */
  public boolean isAnyAlternative() {
    if (alternativePrices.size() > 0)
      return true;

    return false;
  }

  /**
   * Returns the total price associated with a line item
   * as a BigDecimal.
   *
   * @return BigDecimal containing total price.
   */
  public BigDecimal getDecimalTotalPrice() {
    // This returns either a value set by setTotalPrice or the cached product.
    if (totalPrice != null) {
      return totalPrice;
    }

    if (isFilled()) {
      totalPrice = getDecimalUnitPrice();
      if (totalPrice != null) {
        // Unit price times quantity, truncated to ten places. For example, 19.99 × 3 gives
        // 59.9700000000, and a product of 1.23456789019 becomes 1.2345678901. An unfilled item
        // with no explicit total yields null here, while its unit price is zero.
        totalPrice = totalPrice.multiply(new BigDecimal(quantity));
        totalPrice = totalPrice.setScale(10, BigDecimal.ROUND_DOWN);
      }
    }

    return totalPrice;
  }

  /**
   * Returns the total price per quantity associated with a line item
   * as a BigDecimal.
   * This method is a duplicate of getDecimalUnitPrice.
   *
   * @return BigDecimal The total price per quantity
   */
  public BigDecimal getDecimalTotalPricePerQuantity() {
    // Returns the unit price from the calculator, not total divided by quantity. After
    // setTotalPrice(100) with quantity 4, this still returns the calculated unit price, not 25.
    return getDecimalUnitPrice();
  }

  /**
   * Returns the total price associated with a line item
   * as a double.
   *
   * @return double containing total price.
   */
  public double getTotalPrice() {
    return getDecimalTotalPrice().doubleValue();
  }

  /**
   * Returns the total price per quantity associated with a line item
   * as a double.
   *
   * @return double The total price per quantity
   * @see #getDecimalTotalPricePerQuantity()
   */
  public double getTotalPricePerQuantity() {
    return getDecimalTotalPricePerQuantity().doubleValue();
  }

  /**
   * Returns the decimal unit price of the lineItem. It is computed
   * once the line item is filled and cached until a price related
   * value changes.
   *
   * @return BigDecimal containing the unit Price, zero if the line item
   *         is not filled, or null if the calculator could not be created.
   */
  public BigDecimal getDecimalUnitPrice() {

    if (unitPrice != null) {
      return unitPrice;
    }

    if (isFilled()) {
      PriceCalculator calculator;
      try {
        calculator = (PriceCalculator)
          OMWrapper.getObject(PriceCalculator.class, listPrice,
              discount, difference, discounts);
        this.unitPrice = calculator.getUnitPrice();
      } catch (ObjMgrException icce) {
        icce.printStackTrace();
        return null;
      }
    } else {
      this.unitPrice = new BigDecimal(0.0);
    }

    return unitPrice;

  }

  /**
   * Returns the unit price of the lineItem.
   *
   * @return The unit price of the line item
   * @see #getDecimalUnitPrice()
   */
  public double getUnitPrice() {
    return getDecimalUnitPrice().doubleValue();
  }

  /**
   * for internal APIs to funnel out special information.
   * returns null unless the specially interpretted
   * key "Quantity" (case insensitive) is asked for.
   *
   * @param key The String key whose value has to be retrieved
   */
  public String getString(String key) {
    String result = null;

    // key must not be null; any key other than "Quantity" gives null.
    if (key.equalsIgnoreCase("Quantity"))
      result = String.valueOf(quantity);

    return result;
  }

  /**
   * returns the statuscode pricing APIs use,
   * for reporting and getting the sucess/failure of
   * key operations.
   *
   * @return int status code, 0 if the line item is filled
   */
  public int getStatusCode() {
    // 2002 is returned when the item is unfilled and no alternative has priority 0, 1 or 2. That
    // includes having no alternatives, where p stays -1.
    int statusCode = 2002;

    if (isFilled()) {
      statusCode = 0;
    } else {
      int p = -1;
      // p becomes the highest priority among the alternatives.
      for (int i = 0; i < alternativePrices.size(); i ++) {
        int altP = ((PricingLineItemMessage)alternativePrices.elementAt(i)).getPriority();
        if (altP > p)
          p = altP;
      }

      // This reads the field, not getVerticalMarket(), so an item set only by code via
      // setVerticalMarket(Long) is treated as having no vertical market. The meaning of priorities
      // 1 and 2 is swapped between the two branches: with no vertical market, 2 gives 4022; with
      // one, 2 gives 4021.
      if (verticalMarket == null) {
        if (p == 2) {
          statusCode = 4022;
        } else if (p == 1) {
          statusCode = 4021;
        } else if (p == 0) {
          statusCode = 4023;
        }
      } else {
        if (p == 1) {
          statusCode = 4022;
        } else if (p == 2) {
          statusCode = 4021;
        } else if (p == 0) {
          statusCode = 4023;
        }
      }
    }

    return statusCode;
  }

  /**
   * method that is called to add alternative prices
   */
  public void addAlternativePrice(Object p) {
    alternativePrices.add(p);
  }

  /**
   * method that is called to get alternative prices
   */
  public Vector getAlternativePrice() {
    // Returns the live vector, so changes made by the caller change this item.
    return alternativePrices;
  }

  /**
   * sets the priority of pricing source that was responsible
   * or close to having set the price. If a price wasn't set,
   * how close did the pricing go is what is stored here.
   */
  public void setPriority(int priority) {
    // getPricingMessage treats 3 as success; getStatusCode reads the priorities of the
    // alternatives, not this one.
    this.priority = priority;
  }

  /**
   * gets the priority of how close the pricing was to succeeding.
   *
   * @return int which represents the source, the priority and/or
   * the error indicator.
   */
  public int getPriority() {
    return priority;
  }

  /**
   * sets the product key
   *
   * @param productKey  The key to set
   */
  public void setProductKey(Long productKey) {
    this.productKey = productKey;
  }

  /**
   * retrieves the product key
   *
   * @return The key of the line item. Null if not found.
   */
  public Long getProductKey() {
                  return productKey;
  }


  /**
   * retrieves the record key
   *
   * @return The record key of the line item.
   */
  public java.lang.Long getKey() {
    return key;
  }

  public void setKey(java.lang.Long key) {
    this.key = key;
  }



public Vector getDiscounts() {
  return discounts;
}
public void setDiscounts(Vector discounts) {
  // Clears the cached prices computed from the previous vector.
  this.discounts = discounts;
  resetValues();
}

/**
 * convenience method.
 *
 * @param discount PricingDiscount
 */
public void addDiscount(PricingDiscount discount)
{
    discounts.add(discount);
}

  /**
   * getOLPDiscounts
   *
   * @return Vector of PricingActionRecord, or null if none were added
   */
  public Vector<PricingActionRecord> getOLPDiscounts()
  {
    return OLPDiscounts;
  }
  public void setOLPDiscounts(Vector<PricingActionRecord> discounts)
  {
    this.OLPDiscounts = discounts;
  }

  /**
   * convenience method.
   *
   * @param discount PricingActionRecord
   */
  public void addOLPDiscountItem(PricingActionRecord discount)
  {
    // Created on first add, so an item that never received OLP discounts keeps a null vector.
    if (this.OLPDiscounts == null) { this.OLPDiscounts = new Vector<PricingActionRecord>(); }
    this.OLPDiscounts.add(discount);
  }

  /**
   * setEntitled
   *
   * @param val boolean
   */
  public void setEntitled(boolean val)
  {
    entitled = val;
  }
  /**
   * getEntitled
   *
   * @return boolean
   */
  public boolean getEntitled()
  {
    return entitled;
  }

public void setFreezeFlag(boolean freezeFlag) {
  this.freezeFlag = freezeFlag;
}

/**
 * returns if the object is freezed or not.
 *
 * @return boolean The state of the object
 */
public boolean getFreezeFlag() {
  return freezeFlag;
}


  public Long getSupplierID() {
    return supplierID;
  }

  public void setSupplierID(Long supplierID) {
    this.supplierID = supplierID;
  }

  /**
   * Get the supplier name.
   *
   * @return supplier's name or null if not set.
   */
  public String getSupplierName() {
    return supplierName;
  }

  /**
   * Sets the supplier name.
   *
   * @param supplierName supplier's name.
   */
  public void setSupplierName(String supplierName) {
    this.supplierName = supplierName;
  }

  /**
   * Returns a boolean indicating whether the prices for this item
   * were retrieved from a remote supplier.
   * @return <code>true</code> if remote supplier was called.
   *         <code>false</code> if remote supplier was not called.
   */
  public boolean isSupplierPricesRemote() {
    return supplierPricesRemote;
  }

  /**
   * Sets a boolean indicating whether the prices for this item were
   * retrieved from a remote supplier.
   * @param remotePrices Boolean object that should be set to:
   *     <code>true</code> if a remote supplier was called to set prices.
   *     <code>false</code> if a remote supplier was not called to set prices.
   *     <code>null</code> if a remote supplier was not called to set prices.
   */
  public void setSupplierPricesRemote(Boolean remotePrices) {
    // The field is a primitive boolean, so a null parameter is
    // treated as false rather than unboxed.
    if(remotePrices != null) {
      this.supplierPricesRemote = remotePrices.booleanValue();
    } else {
      this.supplierPricesRemote = false;
    }
  }

  /**
   * Get the prices retrieved from each supplier.
   * @return Iterator of SupplierPrice objects. If no supplier prices
   *     were added an empty iterator is returned.
   */
  public Iterator getSupplierPrices() {
    return this.supplierPrices.values().iterator();
  }

  /**
   * Return the SupplierPrice object set for the specified supplier.
   * @param supplierID ID of supplier.
   * @return SupplierPrice object for the specified supplier, or null
   *     if a SupplierPrice object was not added for the specified supplier
   *     to the LineItem.
   */
  public SupplierPrice getSupplierPrice(Long supplierID) {
    return (SupplierPrice)this.supplierPrices.get(supplierID);
  }

  /**
   * Adds a SupplierPrice object to the supplierPrices map. Uses the
   * supplier ID to map the supplier to the SupplierPrice itself.
   *
   * @param supplierPrice SupplierPrice object to add.
   */
  public void addSupplierPrice(SupplierPrice supplierPrice) {

    // Add the SupplierPrice object itself
    // Use the SupplierID as the key
    this.supplierPrices.put(supplierPrice.getSupplierID(), supplierPrice);
  }

  /**
   * Get the highest priority out of all prices for this line item.
   * @return Long representing highest priority. Returns null if the priority
   *      value has not been set.
   */
  public Long getPricePriority() {
    return pricePriority;
  }

  /**
   * Set the 'pricePriority' member variable for this LineItem.
   * Represents the highest possible priority that any price for this
   * LineItem has (be it vertical market specific, supplier specific, etc.).
   *
   * @param priority Long representing highest priority for a price in this
   *      LineItem.
   */
  public void setPricePriority(Long priority) {
    this.pricePriority = priority;
  }

  /**
   * Get the priority of the price that was retrieved as a combination of
   * Supplier/vertical market specific priority within the Price List.
   * @return Priority of price retrieved as a combination of Supplier/vertical
   *     market specific within the PriceList.
   */
  public Long getPriceListPricePriority() {
    return priceListPricePriority;
  }

  /**
      * Sets the priority ofthe price that was retrieved as a combination of
      * Supplier/vertical market specific within the Price List.
   * @param priority Priority of price within the Price List.
   */
  public void setPriceListPricePriority(Long priority) {
    this.priceListPricePriority = priority;
  }

  /**
   * clone this item, copying the discounts, auxiliary prices,
   * supplier prices and custom fields. Alternative prices and
   * OLP discounts start out empty in the clone.
   */
  @Override
  public Object clone()
  {
    PricingLineItem cloneItem = null;

    try {
      // super.clone copies every field by reference, including the cached prices, dates, context
      // and auxPriceContents. The steps below replace the collections the clone must not share.
      cloneItem = (PricingLineItem) super.clone();
    }
    catch (CloneNotSupportedException cnse) {
      cnse.printStackTrace();
      return null;
    }
    // must clone referenced objects:
    // each element of discounts is cloned individually
    cloneItem.discounts = new Vector();
    if (discounts != null) {
      Iterator iter = discounts.iterator();
      while (iter.hasNext()) {
        PricingDiscount nextDisc = (PricingDiscount) iter.next();
        PricingDiscount cloneDisc = (PricingDiscount) nextDisc.clone();
        cloneItem.addDiscount(cloneDisc);
      }
    }

    // The clone starts with no alternatives, so its status code and built message depend only on
    // its own later additions.
    cloneItem.alternativePrices = new Vector();

    // Empty vector rather than null, unlike a newly constructed item; the original OLP records are
    // not carried over.
    cloneItem.OLPDiscounts = new Vector();
    if (OLPDiscounts != null) { }

    // If the aux bean list cannot be cloned, the whole clone returns null rather than a partly
    // copied item.
    if (auxPriceBeanList != null) {
      IAuxiliaryPrices auxPricesAPI = null;
      try {
        auxPricesAPI = (IAuxiliaryPrices) OMWrapper.getObject(IAuxiliaryPrices.class);
      } catch (ICCException ic) {
        LOG.error("Unable to create an IAuxiliaryPrices object using OMWrapper.");
        return null;
      }

      if (auxPricesAPI != null) {
        try {
          cloneItem.auxPriceBeanList = auxPricesAPI.cloneAuxPriceLineListBean(auxPriceBeanList);
        } catch (ICCException ic) {
          LOG.error("Unable to clone the AuxPriceLineListBean when cloning the PricingLineItem.");
          return null;
        }
      }
    }

    // The aux price objects are cloned one by one. The kind stamped on them is kept, which matches
    // the auxPriceContents copied by super.clone.
    cloneItem.auxPrices = (auxPrices == null) ? null : new ArrayList();
    if (auxPrices != null) {
      Iterator iter = auxPrices.iterator();
      while (iter.hasNext()) {
        IAuxiliaryPrice auxPrice = (IAuxiliaryPrice) iter.next();
        IAuxiliaryPrice clonedAux = (IAuxiliaryPrice) auxPrice.clone();
        cloneItem.auxPrices.add(clonedAux);
      }
    }

    // New map, but the SupplierPrice values are the same objects as in this item.
    cloneItem.supplierPrices = new HashMap();
    Set entrySet = supplierPrices.entrySet();
    Iterator iter = entrySet.iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      cloneItem.supplierPrices.put(entry.getKey(), entry.getValue());
    }


    if (customFieldMap != null)
    {
      // New map, so keys can be added or removed independently; the values themselves are shared.
      cloneItem.customFieldMap = new HashMap<String, Object>();
      for (String key : customFieldMap.keySet())
      {
        cloneItem.customFieldMap.put(key, customFieldMap.get(key));
      }
    }

    return cloneItem;
  }

  /**
   * clears the cached base, unit and total prices so that they are
   * recomputed after a price related value changes.
   */
  public void resetValues()
  {
    // All three are cleared together because the total is derived from the unit price.
    basePrice = null;
    unitPrice = null;
    totalPrice = null;
  }

  /**
   * this will take the contents of lineItem, and copy them to my data members.
   * most values are copied by reference; the custom fields are copied
   * into a new map.
   *
   */
  public void copyPrices(PricingLineItem lineItem)
  {
    // This copies by reference, so afterwards discounts, alternativePrices and the aux bean list
    // are shared with lineItem. Fields not assigned here, such as quantity, supplier prices, OLP
    // discounts and the pricing context, keep this item's values.
    sku = lineItem.sku;
    priority = lineItem.priority;
    done = lineItem.done;
    converted = lineItem.converted;
    currency = lineItem.currency;
    verticalMarket = lineItem.verticalMarket;
    verticalKey = lineItem.verticalKey;
    pricingMessage = lineItem.pricingMessage;
    priceRuleMessage = lineItem.priceRuleMessage;
    listPrice = lineItem.listPrice;
    discount = lineItem.discount;
    difference = lineItem.difference;
    totalPrice = lineItem.totalPrice;
    unitPrice = lineItem.unitPrice;
    basePrice = lineItem.basePrice;
    productKey = lineItem.productKey;
    entitled = lineItem.entitled;
    key = lineItem.key;
    discounts = lineItem.discounts;
    alternativePrices = lineItem.alternativePrices;
    freezeFlag = lineItem.freezeFlag;
    supplierID = lineItem.supplierID;
    supplierName = lineItem.supplierName;
    supplierPricesRemote = lineItem.supplierPricesRemote;
    pricePriority = lineItem.pricePriority;
    priceListPricePriority = lineItem.priceListPricePriority;

    // The beans are walked only when debug logging is on.
    if (LOG.isDebugEnabled()) {
      AuxPriceLineListBean tempPrices = lineItem.getAuxPriceBeanList();
      if (tempPrices != null) {
        ListIterator iter = tempPrices.getIterator();
        while (iter.hasNext()) {
          LOG.debug("copyPrices: next aux price is " +
              (AuxPriceLineBean) iter.next() );
        }
      }
    }
    // The bean list is shared and the built aux objects are dropped, so getAuxPrices rebuilds them
    // from the copied beans on demand.
    auxPriceBeanList = lineItem.getAuxPriceBeanList();
    auxPrices = null;
    auxPriceContents = 0;

    startDate = lineItem.startDate;
    endDate = lineItem.endDate;

    // Update the custom fields
    Map<String, Object> originalCustomFields = lineItem.getCustomFields();
    // When the source has no custom fields, this item's existing map is kept.
    if (originalCustomFields != null)
    {
      customFieldMap = new HashMap<String, Object>();
      for(String key : originalCustomFields.keySet())
      {
        customFieldMap.put(key, originalCustomFields.get(key));
      }
    }
  }

  /**
   * this will write all the price data of this line item to the supplied stream.
   * it will be useful for debugging.
   *
   */
  public void dumpPrices(PrintStream pw)
  {
    pw.println("===================================================");
    pw.println("Prices for lineItem " + sku + ":");
    pw.println("\tQuantity=" + quantity);
    pw.println("\tListPrice=" + listPrice);
    pw.println("\tDiscount=" + discount);
    pw.println("\tDifference=" + difference);
    // These getters fill the price caches as a side effect; an unfilled item caches zero base and
    // unit prices and prints a null total.
    pw.println("\tBasePrice=" + getDecimalBasePrice());
    pw.println("\tUnitPrice=" + getDecimalUnitPrice());
    pw.println("\tTotalPrice=" + getDecimalTotalPrice());
    Vector v = getDiscounts();
    for (int i=0; i < v.size(); i++) {
      pw.println("\t\tDiscount" + i + "=" + ((PricingDiscount)v.get(i)).getAbsoluteDiscount());
    }
    Iterator it = getSupplierPrices();
    while (it.hasNext()) {
      SupplierPrice sp = (SupplierPrice)it.next();
      sp.dump(pw);
    }
    pw.println("===================================================");
  }

  /**
   * returns a plain text listing of the price dump.
   */
  public String getPriceDumpAsString()
  {
    StringBuffer dumpBuf = new StringBuffer();
    dumpBuf.append("===================================================\n");
    dumpBuf.append("Prices for lineItem " + sku + ":\n");
    dumpBuf.append("\tQuantity=" + quantity + "\n");
    dumpBuf.append("\tListPrice=" + listPrice + "\n");
    dumpBuf.append("\tDiscount=" + discount + "\n");
    dumpBuf.append("\tDifference=" + difference + "\n");
    dumpBuf.append("\tBasePrice=" + getDecimalBasePrice() + "\n");
    dumpBuf.append("\tUnitPrice=" + getDecimalUnitPrice() + "\n");
    dumpBuf.append("\tTotalPrice=" + getDecimalTotalPrice());
    Vector v = getDiscounts();
    for (int i=0; i < v.size(); i++) {
      dumpBuf.append("\t\tDiscount" + i + "=" + ((PricingDiscount)v.get(i)).getAbsoluteDiscount() + "\n");
    }
    Iterator it = getSupplierPrices();
    while (it.hasNext()) {
      SupplierPrice sp = (SupplierPrice)it.next();
      dumpBuf.append(sp.getPriceDumpAsString());
    }
    dumpBuf.append("===================================================\n");
    return dumpBuf.toString();
  }

  /**
   * Sets the auxPriceBeanList for this LineItem. The current set of
   * auxiliary prices is discarded and rebuilt from the beans when needed.
   *
   * @param auxPrices The List of auxiliary prices to set for this LineItem.
   */
  public void setAuxPriceLines(AuxPriceLineListBean auxPrices) {

    // The IAuxiliaryPrice objects are not built here; getAuxPrices creates them from these beans
    // on first request.
    auxPriceBeanList = auxPrices;

    resetAuxPricesState();

    // Don't start creating the actual IAuxiliaryPrice objects yet.

  }

  /** Sets auxPrices to null and auxPriceContents to 0. If the auxPrices list
   *  is ever needed, it will be recreated based on the AuxPriceLineListBean
   *  information stored in this LineItem.
   */
  protected void resetAuxPricesState() {
    // Both are reset together; getAuxPrices treats null plus 0 as "build from the beans".
    auxPrices = null;
    auxPriceContents = 0;
  }

  /**
   *  Creates a List of IAuxiliaryPrice objects corresponding to each
   *  AuxPriceLineBean in the AuxPriceLineListBean associated with this
   *  LineItem.
   */
  protected void createAuxPricesList() {

    // Assigned before building, so a null bean list gives an empty list. On ObjMgrException, the
    // objects created before the failure remain in it.
    auxPrices = new ArrayList();

    if (auxPriceBeanList != null) {

      try {

        Iterator iter = auxPriceBeanList.getIterator();
        IPriceTypeHelper ptHelper =
            (IPriceTypeHelper) OMWrapper.getObject(IPriceTypeHelper.class);

        while (iter.hasNext()) {
          AuxPriceLineBean bean = (AuxPriceLineBean) iter.next();
          // Each bean's price type is resolved from its type code, and the aux price object is
          // built from that type and the bean.
          IPriceType priceTypeObj =
            ptHelper.getPriceType(bean.getPTypeCode());
          IAuxiliaryPrice auxPrice = (IAuxiliaryPrice)
            OMWrapper.getObject(IAuxiliaryPrice.class, priceTypeObj, bean);
          auxPrices.add(auxPrice);
        }

      } catch (ObjMgrException oe) {
        oe.printStackTrace();
        return;
      }
    }
  }

  /**
   *  Sets the value of kindOfPrice for each IAuxiliaryPrice in the current
   *  auxPrices list.
   *
   * @param kindOfPrice int
   */
  protected void assignKindOfPrice(int kindOfPrice) {

    if (auxPrices != null) {
      // The List of IAuxiliaryPrice objects was either built from
      // the AuxPriceBeanList or supplied directly.
      ListIterator iter = auxPrices.listIterator();
      while (iter.hasNext()) {
        IAuxiliaryPrice auxPrice = (IAuxiliaryPrice) iter.next();
        auxPrice.setKindOfPrice(kindOfPrice);
      }
    }
  }

  /**
   *  Returns a List of IAuxiliaryPrice objects corresponding to the
   *  auxiliary prices associated with this LineItem.
   *
   * @param kindOfPrice int
   * @return List
   */
  protected List getAuxPrices(int kindOfPrice) {

    // With neither a bean list nor a supplied list, there is nothing to return.
    if ( (auxPriceBeanList == null) && (auxPrices == null) ) {
      return null;
    }

    if ( (auxPriceContents == 0) &&
      (auxPrices == null) ) {
      // List of IAuxiliaryPrice objects has not been created yet.
      createAuxPricesList();
      // The kind is recorded only after it has been stamped on every object.
      assignKindOfPrice(kindOfPrice);
      auxPriceContents = kindOfPrice;
    } else if ( (auxPrices != null) &&
      (auxPriceContents != kindOfPrice) ) {

      // List has been created for a different kindOfPrice.
      assignKindOfPrice(kindOfPrice);
      // The same objects are restamped in place. A list returned earlier for another kind is the
      // same list and now reports the new kind: getAuxDecimalListPrices followed by
      // getAuxDecimalTotalPrices leaves both results at kind 3.
      auxPriceContents = kindOfPrice;
    }

    return auxPrices;

  }

  /**
   * Returns the auxiliaryPriceBeanList that has been stored
   * in this LineItem.
   *
   * @return AuxPriceLineListBean
   */
  public AuxPriceLineListBean getAuxPriceBeanList() {
    return auxPriceBeanList;
  }

  /**
   *  Returns the List of IAuxiliaryPrice objects with their kind of
   *  price set to list price (1).
   *
   * @return List
   *
   * @see PricingLineItem#getAuxPrices(int kindOfPrice)
   */
  public List getAuxDecimalListPrices() {
    // Kind codes used here: 1 list price, 2 total price per quantity, 3 total price.
    return getAuxPrices(1);
  }

  /**
   *  Returns the List of IAuxiliaryPrice objects with their kind of
   *  price set to total price per quantity (2).
   *
   * @return List
   *
   * @see IAuxiliaryPrice
   * @see PricingLineItem#getAuxPrices
   */
  public List getAuxDecimalTotalPricesPerQuantity() {
    return getAuxPrices(2);
  }

  /**
   * Returns the List of IAuxiliaryPrice objects with their kind of
   * price set to total price (3).
   *
   * @return List
   * @see PricingLineItem#getAuxPrices
   */
  public List getAuxDecimalTotalPrices() {
    return getAuxPrices(3);
  }

  public boolean isEligibleForShipDiscounts() {
    return this.isEligibleForShipDiscounts;
  }

  public void setEligibleForShipDiscounts(boolean isEligibleForShipDiscounts) {
    this.isEligibleForShipDiscounts = isEligibleForShipDiscounts;
  }

  public boolean isShippable() {
    return this.isShippable;
  }

  public void setShippable(boolean isShippable) {
    this.isShippable = isShippable;
  }

  public void setStartDate(Timestamp date) {
      startDate = date;
  }

  public Timestamp  getStartDate() {
      return startDate;
  }

  public void setEndDate(Timestamp date) {
      this.endDate = date;
  }

  /**
   * Returns the endDate attribute.
   *
   * @return Returns the endDate.
   */
  public Timestamp getEndDate() {
      return endDate;
  }



  /** For each discount with a percentage, the absolute amount of that
   *  percentage of the base price is added to the discount's absolute
   *  discount.
   */
   public void convertToAbsoluteDiscounts() throws PricingEngineException
   {  Vector discounts = this.getDiscounts();
      PriceCalculator calculator;

      PricingDiscount discount;

      try {
          // The calculator receives the current discounts vector along with the inputs converted
          // through double.
          calculator = (PriceCalculator)
          OMWrapper.getObject(PriceCalculator.class,
                              new BigDecimal(getListPrice()),
                              new BigDecimal(getDiscount()),
                              new BigDecimal(getDifference()),
                              discounts);

          for (int i = 0; i < discounts.size(); i++){
              discount = (PricingDiscount) discounts.get(i);
              double percentDisc = discount.getPercentDiscount();
              // Discounts with no percentage are left unchanged.
              if (percentDisc != 0.0){
                  double basePrice = calculator.getBasePrice().doubleValue();
                  double absoluteDiscForPercentDiscount = 0.0;
                  // With a base price of zero, nothing is added. Otherwise, for example, a base of
                  // 200 and 10 percent add 20 to the discount's absolute amount. The percentage
                  // stays in place, so each call adds the amount again.
                  if (basePrice != 0.0)
                      absoluteDiscForPercentDiscount = basePrice * percentDisc / 100.0;

                  // add the absolute discount back to the discount we extracted:
                  discount.setAbsoluteDiscount(discount.getAbsoluteDiscount()
                                                + absoluteDiscForPercentDiscount);
              }
          }
      }
      catch (ICCException icce) {
          // Creation or calculation failures reach callers as PricingEngineException.
          throw new PricingEngineException(icce);
      }
   }

  /**
   * Set method to expose the priceList, pricing rules, and pricing context
   * corresponding to the LineItem being considered for pricing. This info
   * is used to retrive tiered pricing rules at this LineItem.
   * @param priceListKey Key for the PriceList containing this LineItem to price.
   * @param pricingRules Vector of PriceLineDataBeans containing PriceRules
   *        for this LineItem to price.
   * @param priceContext PricingContext containing information to apply
   *        to this LineItem price (Supplier ID, VerticalMarket, Currency, etc..).
   */
  public void setLineItemContext(Long priceListKey, Vector pricingRules,
                                 PricingContext priceContext) {
    // Must be called before getContextTieredPricingRules. pricingRules holds PriceLineDataBean
    // elements, and priceContext is passed to the rules engine for every tier.
    contextPricelistKey = priceListKey;
    contextPricingRules = pricingRules;
    contextForPricing = priceContext;
  }

  /**
   * Returns the key of the PriceList that was queried for this PricingLineItem.
   * <code>null</code> is returned if the PriceList was never set on this LineItem.
   */
  public Long getContextPriceListKey() {
    return contextPricelistKey;
  }

  /**
   * Returns the Vector of PriceLineDataBeans tied to the PricingLineItem
   * upon which the PriceList was queried.
   * <code>null</code> is returned if the Rule list was never set on this LineItem.
   */
  public Vector getContextPricingRules() {
    return contextPricingRules;
  }


  /**
   * Returns the PricingContext containing the object used to retrieve prices
   * from the PriceList for this LineItem.
   * <code>null</code> is returned if the PricingContext was never set on this LineItem.
   */
  public PricingContext getPricingContext() {
    return contextForPricing;
  }

  /**
    * This method returns an ArrayList<PriceLineTieredRuleInfo> which contains the
    * unit price this PricingLineItem would get at each tier of the contextual
    * tiered pricing rules, sorted with PriceLineTieredRuleInfoComparator.
    *
    * All contexual rules must be added to this LineItem (via setLineItemContext) before calling this
    * method.
    *
    * @return ArrayList<PriceLineTieredRuleInfo> containing rules that could affect pricing of this LineItem,
    *         or null if no rules were set
    * @throws ICCException if an exception occurred during the evaluation of Contextual Rules.
    */
   public ArrayList getContextTieredPricingRules() throws ICCException {

        // Bail out quickly if the Rule list was never set.
        if(contextPricingRules == null) {
            return null;
        }

        Iterator lineIter = contextPricingRules.iterator();
        Vector tieredRules = new Vector();
        Vector otherRules = new Vector();

        // Divide the PriceRules into two vectors. The first holds the tiered rules
        // (type 1 or primary type 0), which are each evaluated separately;
        // the second holds all other rules, which are applied together with
        // every tiered rule.
        while(lineIter.hasNext()) {

            PriceLineDataBean bean = (PriceLineDataBean) lineIter.next();

            // Type 1 rules are tiers and type 0 rules are primary rules. Every other type goes
            // with each tier evaluation.
            if(bean.getRuleType().intValue() == 1 ||
               bean.getRuleType().intValue() == 0) {

                tieredRules.add(bean);

            } else {
                otherRules.add(bean);
            }
        }

        // List of PriceLineTieredRuleInfo objects to return
        ArrayList contextTieredRuleInfo = new ArrayList();

        // Response object for new rule being applied.
        PricingLineItem newTierItem;

        PriceLineDataBean savedPrimaryRule = null;

        // Saves the minimum value for the quantity of a tiered pricing rule.
        Long savedMinimumMinValue = null;

        BigDecimal newUnitPrice  = null;

        PricingRulesEngine rulesEngine = PricingRulesEngine.getInstance();

        lineIter = tieredRules.iterator();

        // Price each tier on a separate line item and record the result.
        while(lineIter.hasNext()) {

            PriceLineDataBean bean = (PriceLineDataBean) lineIter.next();

            if(bean.getRuleType().intValue() == 1) {
                // On this tier of pricing, re-run the rules through the rules engine
                // by making a temporary PricingLineItem and set this item's quanity to
                // be where the tiered rule would kick in.
                Long tierMin = bean.getRuleVariable();
                Long tierMax = bean.getSecondRuleVariable();

                // Each tier is priced as if the quantity were its minimum.
                newTierItem = runRulesOnItem(tierMin, bean, otherRules, rulesEngine);

                // The unit price passes through double and is rounded half-up to ten places; for
                // example, 12.5 becomes 12.5000000000.
                newUnitPrice = new BigDecimal(newTierItem.getUnitPrice());
                newUnitPrice = newUnitPrice.setScale(
                                                10, BigDecimal.ROUND_HALF_UP);

                PriceLineTieredRuleInfo tempRule =
                    new PriceLineTieredRuleInfo(bean.getPriceListKey(),
                                                bean.getSKU(),
                                                newUnitPrice,
                                                tierMin,
                                                tierMax);

                contextTieredRuleInfo.add(tempRule);

                // This tracks the lowest tier minimum, which bounds the primary rule's range.
                if(savedMinimumMinValue == null ||
                   savedMinimumMinValue.intValue() > tierMin.intValue()) {
                   savedMinimumMinValue = tierMin;
                }
            } else {
                // Only the last primary tiered pricing rule is kept.
                if(bean.getRuleType().intValue() == 0) {
                    savedPrimaryRule = bean;
                }
            }
        }

        // The primary rule covers quantities from 1 up to just below the lowest tier.
        if(savedPrimaryRule != null) {
            // The primary range runs from 1 up to one below the lowest tier minimum. With tiers
            // starting at 10 and 50, it covers 1 to 9. With no tiers, tierMax stays null, leaving
            // the range open-ended.
            Long tierMin = new Long(1);
            Long tierMax = null;

            if(savedMinimumMinValue != null) {
               tierMax = new Long(savedMinimumMinValue.intValue() - 1);
            }

            // The primary rule is priced at quantity 1.
            newTierItem = runRulesOnItem(tierMin, savedPrimaryRule, otherRules, rulesEngine);

            newUnitPrice = new BigDecimal(newTierItem.getUnitPrice());
            newUnitPrice = newUnitPrice.setScale(
                                        10, BigDecimal.ROUND_HALF_UP);

            PriceLineTieredRuleInfo tempRule =
                    new PriceLineTieredRuleInfo(savedPrimaryRule.getPriceListKey(),
                                                savedPrimaryRule.getSKU(),
                                                newUnitPrice,
                                                tierMin,
                                                tierMax);

            contextTieredRuleInfo.add(tempRule);
        }

        PriceLineTieredRuleInfoComparator pc = new PriceLineTieredRuleInfoComparator();
        // The result is empty when the rule list holds no type 0 or type 1 rules, as opposed to
        // null when no list was set.
        Collections.sort(contextTieredRuleInfo, pc);

        // Return the list of tiers and their prices. If none
        // were present, the list is empty.
        return contextTieredRuleInfo;

   }

    /**
     * Runs a set of pricing rules on a new line item with a quantity equal to quantity.
     * The primary rule and the other rules are applied together to a line item with
     * the quantity, SKU and supplier ID of this LineItem through PricingRulesEngine.applyRules().
     * @param quantity Quantity of the LineItem to price with the rules.
     * @param currentRule Primary PriceRule to apply to the LineItem.
     * @param otherRules Other rules to apply together with currentRule.
     * @param rulesEngine PricingRulesEngine instance to execute against the new line item.
     * @return Pricing Response LineItem from applyRules(). This object contains the
     *      price to pay for the products selected in the LineItem.
     * @throws ICCException if an exception occurred during applyRules().
     */
    private PricingLineItem runRulesOnItem(Long quantity, PriceLineDataBean currentRule, 
                                           Vector otherRules, PricingRulesEngine rulesEngine) throws ICCException {

        // Create an object to price into.
        PricingLineItem newTierItem = new PricingLineItem();

        // Copy the SKU and supplier from this line item.
        newTierItem.setSKU(this.getSKU());
        // Only SKU, supplier and quantity are carried over; every price on the new item comes from
        // the rules.
        newTierItem.setSupplierID(this.getSupplierID());
        // Set the quantity the rules are evaluated at.
        newTierItem.setQuantity(quantity.longValue());

        // Assemble the rules to apply.
        Vector ruleVector = new Vector(otherRules);
        // The current rule is placed after all the other rules.
        ruleVector.add(currentRule);

        try {
            // This uses this item's context, which is null unless setLineItemContext supplied one.
            rulesEngine.applyRules(newTierItem, ruleVector, this.contextForPricing);
        }
        catch(PricingEngineException pe) {
            throw new ICCException(pe);
        }

        return newTierItem;
    }

    public String dumpToString() {
        // create a diagnostic text representation of this pricing line item.
        StringBuffer dumpBuf = new StringBuffer();
        dumpBuf.append("        sku = " + getSKU() + "\n");
        dumpBuf.append("        eligible for shipping discounts? = " +
          isEligibleForShipDiscounts() + "\n");
        dumpBuf.append("        shippable? = " + isShippable() + "\n");
        dumpBuf.append("        price rule message = " + getPriceRuleMessage() + "\n");
        dumpBuf.append("        is filled? = " + isFilled() + "\n");
        dumpBuf.append("        any alternative? = " + isAnyAlternative() + "\n");
        if (isFilled())
          dumpBuf.append("        total price = " + getDecimalTotalPrice() + "\n");
        else
          dumpBuf.append("        NO TOTAL PRICE AVAILABLE.");
        dumpBuf.append("        status code = " + getStatusCode() + "\n");
        try {
          // Side effect: the built pricing message is stored on the item, so later calls return
          // the same text.
          dumpBuf.append("        pricing message = " + getPricingMessage() + "\n");
        } catch (ICCException icce) {
          dumpBuf.append("        ICCException encountered while getting pricing message:\n");
          dumpBuf.append("             " + icce.toString());
        }
        dumpBuf.append("        priority = " + getPriority() + "\n");
        dumpBuf.append("        entitled? = " + getEntitled() + "\n");

        dumpBuf.append("        freeze flag = " + getFreezeFlag() + "\n");
        dumpBuf.append("        supplier ID = " + getSupplierID() + "\n");
        dumpBuf.append("        supplier prices remote? = " + isSupplierPricesRemote() + "\n");
        dumpBuf.append("        Price dump = " + this.getPriceDumpAsString() + "\n");

        dumpBuf.append("        Auxiliary Prices:\n");
        // Side effect: the aux prices are restamped with kind 3, which also changes lists handed
        // out earlier for other kinds.
        ArrayList auxPrices = (ArrayList) getAuxDecimalTotalPrices();
        if (auxPrices != null) {
          Iterator iter2 = auxPrices.iterator();
          while (iter2.hasNext()) {
            IAuxiliaryPrice auxPrice = (IAuxiliaryPrice) iter2.next();
            dumpBuf.append("            Aux price type name = " + auxPrice.getPriceTypeName() + "\n");
            dumpBuf.append("            Aux price = " + auxPrice.getPrice() + "\n");
          }
        } else
          dumpBuf.append("            No auxiliary prices found.\n");

        dumpBuf.append("        Line Item Discounts:\n");
        java.util.Vector liDiscounts = getDiscounts();
        PricingDiscount record;
        if (liDiscounts != null) {
          java.util.Iterator liDiscIter = liDiscounts.iterator();
          if (!liDiscIter.hasNext())
            dumpBuf.append("        No line item discounts are present for line item " + getSKU() + ".\n");
          else {
            while (liDiscIter.hasNext()) {
              record = (PricingDiscount)liDiscIter.next();
              dumpBuf.append("        Line Item DISCOUNT for line item " + getSKU() + ":\n");
              dumpBuf.append("        discount type = " + record.getDiscountType() + "\n");
              dumpBuf.append("        is absolute = " + record.getIsAbsolute() + "\n");
              dumpBuf.append("        is percentage = " + record.getIsPercentage() + "\n");
              dumpBuf.append("        rule name = " + record.getRuleName() + "\n");
              dumpBuf.append("        description = " + record.getRuleDescription() + "\n");
              dumpBuf.append("        amount = " + record.getAmount() + "\n");
              dumpBuf.append("        percent discount = " + record.getPercentDiscount() + "\n");
              dumpBuf.append("        absolute discount = " + record.getAbsoluteDiscount() + "\n");
              dumpBuf.append("        quantity applied to = " + record.getQuantityAppliedTo() + "\n");
              dumpBuf.append("        sku = " + record.getSku() + "\n");
            }
          }
        } else
          dumpBuf.append("        No line item discounts are present for line item " + getSKU() + ".\n");

        dumpBuf.append("        OLP Discounts:\n");

        java.util.Vector<PricingActionRecord>   olpDiscounts = getOLPDiscounts();
        PricingActionRecord  olpRecord;
        if (olpDiscounts != null) {
          java.util.Iterator olpIter = olpDiscounts.iterator();
          if (!olpIter.hasNext())
            dumpBuf.append("No distributed OLP discounts are present for line item " + getSKU() + ".\n");
          else {
            while (olpIter.hasNext()) {
              olpRecord = (PricingActionRecord)olpIter.next();
              dumpBuf.append("        Distributed OLP DISCOUNT for line item " + getSKU() + ":\n");
              dumpBuf.append("        discount type = " + olpRecord.getDiscountType() + "\n");
              dumpBuf.append("        rule name = " + olpRecord.getRuleName() + "\n");
              dumpBuf.append("        description = " + olpRecord.getRuleDescription() + "\n");
              dumpBuf.append("        error string = " + olpRecord.getErrorString() + "\n");
              dumpBuf.append("        percent discount = " + olpRecord.getPercentDiscount() + "\n");
              dumpBuf.append("        absolute discount = " + olpRecord.getAbsoluteDiscount() + "\n");
              dumpBuf.append("        quantity applied to = " + olpRecord.getQuantityAppliedTo() + "\n");
              dumpBuf.append("        sku = " + olpRecord.getSku() + "\n");

              dumpBuf.append("        rule key = " + olpRecord.getRuleKey() + "\n");
              dumpBuf.append("        is coupon? = " + olpRecord.getIsCoupon() + "\n");

              dumpBuf.append("        rule type = " + olpRecord.getRuleType() + "\n");
              dumpBuf.append("        rule category = " + olpRecord.getRuleCategory() + "\n");

              dumpBuf.append("        is flat fee? = " + olpRecord.getIsFlatFee() + "\n");
              dumpBuf.append("        flat fee = " + olpRecord.getFlatFee() + "\n");
              dumpBuf.append("        is absolute? = " + olpRecord.getIsAbsolute() + "\n");
            }
          }
        } else
          dumpBuf.append("No distributed OLP discounts are present for line item " + getSKU() + ".\n");

      return dumpBuf.toString();
  }
}
