package com.selnolia.api.apps.pricingMgr;

import java.util.Comparator;

/**
 * Orders quantity tiers by their minimum quantity, lowest first; a tier without a minimum comes
 * first.
 */
public class PriceLineTieredRuleInfoComparator implements Comparator {

  public int compare(Object o1, Object o2) {
    Long min1 = ((PriceLineTieredRuleInfo) o1).getMinQuantity();
    Long min2 = ((PriceLineTieredRuleInfo) o2).getMinQuantity();
    if (min1 == null) {
      return (min2 == null) ? 0 : -1;
    }
    if (min2 == null) {
      return 1;
    }
    return min1.compareTo(min2);
  }
}
