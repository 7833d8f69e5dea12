package com.selnolia.api.apps.pricingMgr.pricingAdmin.events;

import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.PriceListHeaderBean;

/**
 * Fired when a price list is assigned to, or removed from, all partners.
 */
public class PricelistAssignAllEvent extends AbstractSelnoliaEvent {

  private PriceListHeaderBean pricelistBean;

  public PricelistAssignAllEvent(PriceListHeaderBean pricelistBean, EventProducer producer) {
    super(producer);
    this.pricelistBean = pricelistBean;
  }

  public PriceListHeaderBean getPricelistBean() {
    return pricelistBean;
  }
}
