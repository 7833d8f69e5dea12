/*
 * Carries a price list header change on the event bus as two beans, the header after the change
 * and the header before it, so listeners can compare them field by field.
 */
package com.selnolia.api.apps.pricingMgr.pricingAdmin.events;

import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.PriceListHeaderBean;

/**
 * Fired when the header of a price list (currency, vertical, dates ...) changed.
 */
public class PricelistHeaderChangedEvent extends AbstractSelnoliaEvent {

  private PriceListHeaderBean changedPricelistBean;

  private PriceListHeaderBean oldPricelistBean;

  /**
   * The new header comes first and the old one second; swapping the arguments would invert every
   * comparison a listener makes.
   */
  public PricelistHeaderChangedEvent(PriceListHeaderBean changedPricelistBean, PriceListHeaderBean oldPricelistBean,
      EventProducer producer) {
    super(producer);
    this.changedPricelistBean = changedPricelistBean;
    this.oldPricelistBean = oldPricelistBean;
  }

  public PriceListHeaderBean getChangedPricelistBean() {
    return changedPricelistBean;
  }

  public PriceListHeaderBean getOldPricelistBean() {
    return oldPricelistBean;
  }
}
