package com.selnolia.api.apps.pricingMgr.pricingAdmin.events;

import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;

import java.util.HashMap;

/**
 * Fired when prices of products changed.
 */
public class ProductPricingModifiedEvent extends AbstractSelnoliaEvent {

  private HashMap skuMap;

  /**
   * @param skuMap SKU to the ArrayList of the currency codes of its changed prices
   */
  public ProductPricingModifiedEvent(HashMap skuMap, EventProducer producer) {
    super(producer);
    this.skuMap = skuMap;
  }

  public HashMap getSkuMap() {
    return skuMap;
  }
}
