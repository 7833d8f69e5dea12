package com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean;

import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.IRdAuxPriceLineList;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Tells which price lines of a page have auxiliary prices, from the auxiliary price lines read for
 * them.
 */
public class PriceLineAuxPricesBean implements Serializable {

  /** The keys of the price lines that have at least one auxiliary price. */
  private HashSet parentLineKeys = new HashSet();

  /**
   * @param auxPrices the auxiliary price lines of the page's price lines, null for none
   */
  public PriceLineAuxPricesBean(IRdAuxPriceLineList auxPrices) {
    if (auxPrices == null) {
      return;
    }
    for (Iterator it = auxPrices.getIterator(); it.hasNext();) {
      AuxPriceLineBean auxPrice = (AuxPriceLineBean) it.next();
      if (auxPrice.getParentLineKey() != null) {
        parentLineKeys.add(auxPrice.getParentLineKey());
      }
    }
  }

  public boolean isThereAnAuxPrice(Long priceListLineKey) {
    return priceListLineKey != null && parentLineKeys.contains(priceListLineKey);
  }
}
