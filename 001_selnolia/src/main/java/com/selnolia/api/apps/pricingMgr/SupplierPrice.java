/*
 * Holds one supplier's price for a line item: the supplier key and name, whether its prices are
 * remote, the unit price, a list of auxiliary unit prices and two priority values. All of these
 * are set through setters after the no-argument constructor. getPriceDumpAsString renders them as
 * an indented, multi-line text block, and dump prints that same text to a stream.
 */
package com.selnolia.api.apps.pricingMgr;

import java.io.PrintStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * The price of a line item at one supplier: the unit price, the auxiliary unit prices
 * (IAuxiliaryPrice objects) and the priorities of the price line and price list it came from.
 */
public class SupplierPrice implements Serializable {

  private Long supplierID;
  private String supplierName;
  private boolean supplierPricesRemote = false;
  private BigDecimal unitPrice;
  /**
   * May stay null, in which case the dump skips the auxiliary prices.
   */
  private List auxUnitPrices;
  private Long pricePriority;
  private Long priceListPricePriority;

  public SupplierPrice() {
  }

  public Long getSupplierID() {
    return supplierID;
  }

  public void setSupplierID(Long supplierID) {
    this.supplierID = supplierID;
  }

  public String getSupplierName() {
    return supplierName;
  }

  public void setSupplierName(String supplierName) {
    this.supplierName = supplierName;
  }

  public boolean isSupplierPricesRemote() {
    return supplierPricesRemote;
  }

  /** A null flag counts as false. */
  public void setSupplierPricesRemote(Boolean supplierPricesRemote) {
    this.supplierPricesRemote = (supplierPricesRemote != null) && supplierPricesRemote.booleanValue();
  }

  public BigDecimal getUnitPrice() {
    return unitPrice;
  }

  public void setUnitPrice(BigDecimal unitPrice) {
    this.unitPrice = unitPrice;
  }

  public List getAuxUnitPrices() {
    return auxUnitPrices;
  }

  public void setAuxUnitPrices(List auxUnitPrices) {
    this.auxUnitPrices = auxUnitPrices;
  }

  public Long getPricePriority() {
    return pricePriority;
  }

  public void setPricePriority(Long pricePriority) {
    this.pricePriority = pricePriority;
  }

  public Long getPriceListPricePriority() {
    return priceListPricePriority;
  }

  public void setPriceListPricePriority(Long priceListPricePriority) {
    this.priceListPricePriority = priceListPricePriority;
  }

  public void dump(PrintStream ps) {
    // Prints the text without adding a line break, since every dumped line already ends in one.
    ps.print(getPriceDumpAsString());
  }

  public String getPriceDumpAsString() {
    StringBuffer buf = new StringBuffer();
    buf.append("\tSupplier ").append(supplierID).append(" (").append(supplierName).append(")");
    // Adds the word remote only when the flag is set. With supplier 7, no name and the flag set,
    // the line reads Supplier 7 (null) remote: because StringBuffer appends a null as null.
    buf.append(supplierPricesRemote ? " remote" : "").append(":\n");
    buf.append("\t\tUnitPrice=").append(unitPrice).append("\n");
    if (auxUnitPrices != null) {
      for (int i = 0; i < auxUnitPrices.size(); i++) {
        // Labels each auxiliary price by its list index (AuxPrice0, AuxPrice1 and so on) and
        // prints it with its own toString.
        buf.append("\t\tAuxPrice").append(i).append("=").append(auxUnitPrices.get(i)).append("\n");
      }
    }
    buf.append("\t\tPricePriority=").append(pricePriority).append(", PriceListPricePriority=")
        .append(priceListPricePriority).append("\n");
    return buf.toString();
  }
}
