package com.selnolia.api.apps.pricingMgr.pricingAdmin.events;

import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.PriceListHeaderBean;

/**
 * Fired when all the price lines of a price list were changed at once (mass update or delete).
 */
public class AllPricelinesModifiedEvent extends AbstractSelnoliaEvent {

  private PriceListHeaderBean pricelistBean;

  public AllPricelinesModifiedEvent(PriceListHeaderBean pricelistBean, EventProducer producer) {
    super(producer);
    this.pricelistBean = pricelistBean;
  }

  public PriceListHeaderBean getPricelistBean() {
    return pricelistBean;
  }
}
