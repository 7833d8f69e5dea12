package com.selnolia.api.apps.pricingMgr.pricingAdmin.events;

import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.PriceLineDataBean;

/**
 * Fired when a price line is applied to a line item, so that consumers can copy custom fields of
 * the price line into the line item (PricingLineItem.setCustomFields).
 */
public class CustomFieldEvent extends AbstractSelnoliaEvent {

  private PriceLineDataBean priceLine;

  private PricingLineItem lineItem;

  public CustomFieldEvent(PriceLineDataBean priceLine, PricingLineItem lineItem, EventProducer producer) {
    super(producer);
    this.priceLine = priceLine;
    this.lineItem = lineItem;
  }

  public PriceLineDataBean getPriceLine() {
    return priceLine;
  }

  public PricingLineItem getLineItem() {
    return lineItem;
  }
}
