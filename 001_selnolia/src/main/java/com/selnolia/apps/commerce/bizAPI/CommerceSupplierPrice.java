/*
 * Holds one supplier's unit price for a SKU, along with the supplier key, the supplier name, a
 * remote flag and optional auxiliary prices. An instance is built either from a pricing-manager
 * SupplierPrice, whose auxiliary unit prices are converted into LineItemAuxPriceBean entries, or
 * from raw values. Public setters let callers change every field after construction. Equality and
 * hash code look only at the unit price, so entries for different SKUs or suppliers compare equal
 * when their prices match.
 */
package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICommerceSupplierPrice;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.LineItemAuxPriceBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommerceSupplierPrice implements ICommerceSupplierPrice {
  private static final Logger log =
      LogManager.getLogger(CommerceSupplierPrice.class);

  protected String sku = null;
  protected Long supplierKey = null;
  protected String supplierName = null;
  protected boolean isSupplierRemote = false;
  protected BigDecimal supplierPrice = null;
  /**
   * Stays null, not empty, when no auxiliary prices are supplied, so readers must check for null.
   */
  protected List auxSupplierPrices = null;

  public CommerceSupplierPrice(
    String sku,
    SupplierPrice pricingSupplierPrice) {
    this.sku = sku;
    // pricingSupplierPrice must be non-null, since it is dereferenced here with no check.
    this.supplierKey = pricingSupplierPrice.getSupplierID();
    this.supplierName = pricingSupplierPrice.getSupplierName();
    this.isSupplierRemote = pricingSupplierPrice.isSupplierPricesRemote();
    this.supplierPrice = pricingSupplierPrice.getUnitPrice();

    List auxUnitPrices = pricingSupplierPrice.getAuxUnitPrices();
    // A null auxiliary list from the pricing side leaves auxSupplierPrices null.
    if (auxUnitPrices != null) {
      try {
        // The list is created before the copy runs, so if the conversion throws, the field keeps
        // this list rather than staying null.
        auxSupplierPrices = new ArrayList();
        // Converted entries are written into the fresh empty list through its list iterator.
        CommerceUtils.copyLineItemAuxPricesFromAuxiliaryPriceList(
            auxSupplierPrices.listIterator(),
            LineItemAuxPriceBean.class,
            auxUnitPrices,
            false);
      } catch (ICCException e) {
        log.error("Error converting auxUnitPrices", e);
      }
    }
  }

  public CommerceSupplierPrice(
    String sku,
    Long supplierKey,
    String supplierName,
    Boolean isSupplierRemote,
    BigDecimal supplierPrice) {
    // Delegates with null auxiliary prices.
    this(sku, supplierKey, supplierName, isSupplierRemote, supplierPrice, null);
  }

  public CommerceSupplierPrice(
    String sku,
    Long supplierKey,
    String supplierName,
    Boolean isSupplierRemote,
    BigDecimal supplierPrice,
    List auxSupplierPrices) {
    this.sku = sku;
    this.supplierKey = supplierKey;
    this.supplierName = supplierName;
    // A null Boolean counts as not remote.
    this.isSupplierRemote = isSupplierRemote != null
        ? isSupplierRemote.booleanValue() : false;
    this.supplierPrice = supplierPrice;
    // Keeps the caller's list reference, so later changes to that list show through getAuxPrices.
    this.auxSupplierPrices = auxSupplierPrices;
  }

  @Override
  public String getSku() {
    return this.sku;
  }

  public void setSku(String sku) {
    this.sku = sku;
  }

  @Override
  public Long getSupplierKey() {
    return this.supplierKey;
  }

  public void setSupplierKey(Long supplierKey) {
    this.supplierKey = supplierKey;
  }

  public String getSupplierName() {
    return this.supplierName;
  }

  public void setSupplierName(String supplierName) {
    this.supplierName = supplierName;
  }

  @Override
  public boolean getIsSupplierRemote() {
    return this.isSupplierRemote;
  }

  public void setIsSupplierRemote(boolean isSupplierRemote) {
    this.isSupplierRemote = isSupplierRemote;
  }

  @Override
  public BigDecimal getPrice() {
    return this.supplierPrice;
  }

  @Override
  public void setPrice(BigDecimal supplierPrice) {
    this.supplierPrice = supplierPrice;
  }

  public List getAuxPrices() {
    return this.auxSupplierPrices;
  }

  @Override
  public void setAuxPrices(List auxPrices) {
    this.auxSupplierPrices = auxPrices;
  }

  // Equality is based on the price only.
  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof CommerceSupplierPrice)) {
      return false;
    }

    CommerceSupplierPrice commerceSupplierPrice = (CommerceSupplierPrice)o;

    // Two null prices are equal. BigDecimal.equals also compares scale, so 1.0 and 1.00 are not
    // equal here.
    if (this.supplierPrice == null) {
      if (commerceSupplierPrice.getPrice() != null) {
        return false;
      }
    } else if (!this.supplierPrice.equals(commerceSupplierPrice.getPrice())) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Matches equals by hashing only the price, and a null price hashes to 0.
    return this.supplierPrice == null ? 0 : this.supplierPrice.hashCode();
  }

  @Override
  public String toString() {
    // Leaves out the name and the remote flag, and prints null fields as "null".
    return this.sku + " " + this.supplierKey + " " + this.supplierPrice;
  }
}
