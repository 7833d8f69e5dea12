package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.apps.pricingMgr.PricingActionRecord;
import com.selnolia.api.apps.pricingMgr.cartpricer.IPricingState;
import com.selnolia.api.appservices.rulesEngine.RuleEngineState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The rules engine state of a cart being priced (see PricingStateFactory), with the discount and
 * error records of the pricing actions.
 */
public class PricingState extends RuleEngineState implements IPricingState {

  private static final Logger LOG = LogManager.getLogger(PricingState.class);

  private Vector discountEntries = new Vector();

  public PricingState() {
  }

  public void addDiscountEntry(PricingActionRecord record) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("discount entry " + record);
    }
    discountEntries.add(record);
  }

  public Vector getDiscountEntries() {
    return discountEntries;
  }

  /**
   * The records by SKU, a coupon's by its coupon ID (the SKU of its coupon line, which
   * PricingCart.fill looks up).
   */
  public HashMap getSKUDiscountTable() {
    HashMap table = new HashMap();
    for (int i = 0; i < discountEntries.size(); i++) {
      PricingActionRecord record = (PricingActionRecord) discountEntries.get(i);
      String key = record.getIsCoupon() ? record.getCouponID() : record.getSku();
      ArrayList list = (ArrayList) table.get(key);
      if (list == null) {
        list = new ArrayList();
        table.put(key, list);
      }
      list.add(record);
    }
    return table;
  }

  public void dumpState() {
    super.dumpState();
    if (LOG.isDebugEnabled()) {
      for (int i = 0; i < discountEntries.size(); i++) {
        LOG.debug("  " + discountEntries.get(i));
      }
    }
  }
}
