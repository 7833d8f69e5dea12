package com.selnolia.api.apps.pricingMgr.pricingAdmin.events;

import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;

import java.util.ArrayList;

/**
 * Fired when the price list assignments of partners changed.
 */
public class PricelistAssignPartnerEvent extends AbstractSelnoliaEvent {

  private ArrayList partnerKeys;

  /**
   * @param partnerKeys the Long keys of the partners whose assignments changed
   */
  public PricelistAssignPartnerEvent(ArrayList partnerKeys, EventProducer producer) {
    super(producer);
    this.partnerKeys = partnerKeys;
  }

  public ArrayList getPartnerKeys() {
    return partnerKeys;
  }
}
