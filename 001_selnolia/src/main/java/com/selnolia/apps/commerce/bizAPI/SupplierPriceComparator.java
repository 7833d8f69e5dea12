/*
 * Sorting a line's ICommerceSupplierPrice objects with this comparator applies the three keys in
 * turn. For example, with selected supplier 7 and prices key 3 at 10, key 7 at 12 and key 5
 * unknown, the order is 7, 3, 5.
 */
package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.ICommerceSupplierPrice;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;

import java.math.BigDecimal;
import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Orders a line's supplier prices: the line's selected supplier first, then by price (lowest
 * first, prices not known last), then by supplier key.
 */
public class SupplierPriceComparator implements Comparator {

  private static final Logger log = LogManager.getLogger(SupplierPriceComparator.class);

  private Long selectedSupplier;

  /**
   * The selected supplier is read once here; a null line or a failing read leaves it null, and
   * ordering then starts at price.
   */
  public SupplierPriceComparator(IInquiryListLineItem line) {
    try {
      selectedSupplier = line == null ? null : line.getSelectedSupplier();
    } catch (Exception e) {
      log.debug("No selected supplier: " + e.getMessage());
    }
  }

  @Override
  public int compare(Object o1, Object o2) {
    ICommerceSupplierPrice p1 = (ICommerceSupplierPrice) o1;
    ICommerceSupplierPrice p2 = (ICommerceSupplierPrice) o2;
    if (selectedSupplier != null) {
      boolean s1 = selectedSupplier.equals(p1.getSupplierKey());
      boolean s2 = selectedSupplier.equals(p2.getSupplierKey());
      if (s1 != s2) {
        return s1 ? -1 : 1;
      }
    }
    BigDecimal a = p1.getPrice();
    BigDecimal b = p2.getPrice();
    // When both prices are unknown, neither is preferred and the supplier key decides.
    if (a != null || b != null) {
      if (a == null) {
        return 1;
      }
      if (b == null) {
        return -1;
      }
      int c = a.compareTo(b);
      if (c != 0) {
        return c;
      }
    }
    Long k1 = p1.getSupplierKey();
    Long k2 = p2.getSupplierKey();
    // Null supplier keys sort after all others, and two null keys compare equal.
    if (k1 == null) {
      return k2 == null ? 0 : 1;
    }
    return k2 == null ? -1 : k1.compareTo(k2);
  }
}
