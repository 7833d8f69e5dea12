package com.selnolia.api.apps.pricingMgr;

import java.math.BigDecimal;
import java.util.List;

/**
 * Computes the prices of a line item from its price list values, the same way the price list
 * administration does: base price = list price x (1 + discount / 100) + difference, where the
 * discount is a (negative for a reduction) percentage and the difference an absolute amount. The
 * unit price is the base price with the item's pricing discounts (PricingDiscount, category other
 * than shipping) applied: each adds base price x percentage / 100 plus its absolute amount.
 */
public class PriceCalculator {

  private static final BigDecimal HUNDRED = new BigDecimal(100);

  private BigDecimal listPrice;
  private BigDecimal discount;
  private BigDecimal difference;
  private List discounts;

  public PriceCalculator(BigDecimal listPrice, BigDecimal discount, BigDecimal difference, List discounts) {
    this.listPrice = listPrice;
    this.discount = discount;
    this.difference = difference;
    this.discounts = discounts;
  }

  public BigDecimal getBasePrice() {
    BigDecimal list = (listPrice == null) ? BigDecimal.ZERO : listPrice;
    BigDecimal base = list;
    if (discount != null && discount.signum() != 0) {
      base = base.add(list.multiply(discount).divide(HUNDRED));
    }
    if (difference != null) {
      base = base.add(difference);
    }
    return base;
  }

  public BigDecimal getUnitPrice() {
    BigDecimal base = getBasePrice();
    BigDecimal unit = base;
    if (discounts != null) {
      for (int i = 0; i < discounts.size(); i++) {
        PricingDiscount d = (PricingDiscount) discounts.get(i);
        if (d.getDiscountCategory() == PricingDiscount.CATEGORY_SHIPPING) {
          continue;
        }
        if (d.getPercentDiscount() != 0.0) {
          unit = unit.add(base.multiply(BigDecimal.valueOf(d.getPercentDiscount())).divide(HUNDRED));
        }
        if (d.getAbsoluteDiscount() != 0.0) {
          unit = unit.add(BigDecimal.valueOf(d.getAbsoluteDiscount()));
        }
      }
    }
    return unit;
  }
}
