package com.selnolia.reference.apps.mktMgr;

/**
 * Values of the promotion event rollup.
 */
public interface PromotionConstants {

  /** Set into an event counter (views, matches, add-to-cart clicks) to count one more event. */
  public static final Long FIRE_TRIGGER = new Long(1);
}
