/*
 * Declares the price line operations of one price list. Searches run by SKU, priority or category
 * and return a PriceLinesBean; getPagedPrimaryPrices and clonePaginatedPriceLine take a page
 * number. Mass updates and deletes select lines by a price type code string, optionally narrowed
 * to a category and, with bRecursive, its sub-categories. Effectivity methods come in pairs, with
 * and without a price list key. Only getCategoryIdFromName, setSchemaName, getUnitPrice and
 * isOneTimePrice declare no checked exception.
 */
package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.bean.simple.IRdPriceLineRulesList;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLinesBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The price lines of a price list: search, insert, mass update, delete, effectivity dates and
 * the quantity tiers and conditional rules of its SKUs.
 */
public interface IPriceListLines {

  /**
   * Takes only a page number, with no price list key or search criteria of its own.
   */
  public PriceLinesBean getPagedPrimaryPrices(int pageNum) throws PricingAdminException;

  /**
   * The schema name is passed here per call as well as through setSchemaName.
   */
  public PriceLinesBean getPrimaryPricesBySKU(Long priceListKey, String sku, String sortBy, boolean ascending, String schemaName) throws PricingAdminException;

  public PriceLinesBean getPrimaryPricesByPriority(Long priceListKey, ArrayList priorities, String sortBy, boolean ascending, String schemaName) throws PricingAdminException;

  public PriceLinesBean getPrimaryPricesByCategory(Long priceListKey, Long categoryId, String sortBy, boolean ascending) throws PricingAdminException;

  public PriceLineOnlyListBean getTieredPrices(Long priceListKey, String sku) throws PricingAdminException;

  /**
   * Narrows the tiers of the SKU to the given dates and supplier.
   */
  public PriceLineOnlyListBean getTieredPrices(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate, Long supplierID) throws PricingAdminException;

  public Long getCategoryIdFromName(String CategoryName);

  public void setSchemaName(String schemaName);

  public PriceLinesBean getInsertablePriceListLinesByCategory(Long priceListKey, Long categoryId, boolean bAll, String sortBy, boolean ascending) throws PricingAdminException;

  public PriceLinesBean getInsertablePriceListLinesBySKU(Long priceListKey, String SKU, boolean bAll, String sortBy, boolean ascending) throws PricingAdminException;

  /**
   * Each of the three amounts is paired with its own operation code, so the list price and the two
   * discounts can be changed in different ways in one call.
   */
  public void updatePriceListLines(Long priceListKey, String priceTypeCodes, BigDecimal listPrice, Long listPriceOperation, BigDecimal pctDiscount, Long pctDiscountOperation, BigDecimal absDiscount, Long absDiscountOperation) throws PricingAdminException;

  public void updatePriceListLines(Long priceListKey, String priceTypeCodes, Long categoryId, boolean bRecursive, BigDecimal listPrice, Long listPriceOperation, BigDecimal pctDiscount, Long pctDiscountOperation, BigDecimal absDiscount, Long absDiscountOperation) throws PricingAdminException;

  public void deletePriceListLines(Long priceListKey, String priceTypeCodes) throws PricingAdminException;

  public void deletePriceListLines(Long priceListKey, String priceTypeCodes, Long categoryId, boolean bRecursive) throws PricingAdminException;

  public void deleteRulesForSKUs(Long priceListKey, Vector priceKeyVector) throws PricingAdminException;

  /**
   * Takes a PriceLinesBean, the type the search methods return, and reports which of its products
   * have rules.
   */
  public IRdPriceLineRulesList getProductsWithRules(Long priceListKey, PriceLinesBean priceLines) throws PricingAdminException;

  /**
   * The declared PricingAdminException also covers its subclass
   * DuplicatePriceLineEffectivityException.
   */
  public void verifyDuplicateEffectivityDates(Long priceListKey, Vector priceLinesVector) throws PricingAdminException;

  public void verifyDuplicateEffectivityDates(Vector priceLinesVector) throws PricingAdminException;

  /**
   * The two Hashtables are keyed by price line key, one giving the new dates and one the supplier
   * IDs.
   */
  public void applyNewEffectivityDates(Long priceListKey, Vector priceLinesVector, Hashtable plKey2Dates, Hashtable plKey2SupplierIDs) throws PricingAdminException;

  public void applyNewEffectivityDates(Vector priceLinesVector, Hashtable plKey2Dates, Hashtable plKey2SupplierIDs) throws PricingAdminException;

  /**
   * The cloneRules and cloneAuxPrices flags choose what is copied besides the line itself.
   */
  public PriceLinesBean clonePaginatedPriceLine(int pageNum, Long priceListKey, Long priceLineKey, String SKU, Timestamp tsStart, Timestamp tsEnd, boolean cloneRules, boolean cloneAuxPrices, Long supplierID) throws PricingAdminException;

  /**
   * Takes a precision and three BigDecimal values.
   */
  public BigDecimal getUnitPrice(int precision, BigDecimal p, BigDecimal d, BigDecimal a);

  /**
   * Overloaded for both price line bean types.
   */
  public boolean isOneTimePrice(PriceLineBean bean);

  public boolean isOneTimePrice(PriceLineOnlyBean bean);
}
