package com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans;

import com.selnolia.bean.simple.PriceSetBean;
import com.selnolia.bean.simple.PriceSetListBean;

import java.io.Serializable;
import java.util.ListIterator;
import java.util.Vector;

/**
 * The rows of the conditional price editor: a price set list, each price set with the option
 * texts of its rule variables (the i-th texts belong to the i-th price set; missing texts are
 * empty).
 */
public class ConditionalPriceSetListBean implements Serializable {

  private PriceSetListBean priceSetList;
  private Vector conditionalPriceSets = new Vector();

  public ConditionalPriceSetListBean(PriceSetListBean priceSetList) {
    this(priceSetList, null, null);
  }

  public ConditionalPriceSetListBean(PriceSetListBean priceSetList, Vector descriptions1) {
    this(priceSetList, descriptions1, null);
  }

  public ConditionalPriceSetListBean(PriceSetListBean priceSetList, Vector descriptions1, Vector descriptions2) {
    this.priceSetList = priceSetList;
    if (priceSetList == null) {
      return;
    }
    int i = 0;
    for (ListIterator it = priceSetList.getIterator(); it.hasNext(); i++) {
      PriceSetBean priceSet = (PriceSetBean) it.next();
      conditionalPriceSets.add(new ConditionalPriceSetBean(priceSet, text(descriptions1, i), text(descriptions2, i)));
    }
  }

  private static String text(Vector texts, int i) {
    if (texts == null || i >= texts.size() || texts.elementAt(i) == null) {
      return "";
    }
    return texts.elementAt(i).toString();
  }

  public PriceSetListBean getPriceSetListBean() {
    return priceSetList;
  }

  /** @return the ConditionalPriceSetBean objects, in the order of the price set list */
  public Vector getConditionalPriceSetVector() {
    return conditionalPriceSets;
  }

  public ConditionalPriceSetBean getConditionalPriceSetBean(int index) {
    return (ConditionalPriceSetBean) conditionalPriceSets.elementAt(index);
  }
}
