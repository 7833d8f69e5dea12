package com.selnolia.api.apps.pricingMgr;

/**
 * A price type: the one time (primary) price or an auxiliary price such as a monthly fee.
 */
public interface IPriceType {

  /** Price type code of the one time (primary) price. */
  public static final Long ONE_TIME_PRICE_TYPE_CODE = new Long(0L);

  public Long getPriceTypeCode();

  public String getPriceTypeDescription();

  public String getPriceTypeProperty();

  public Long getPriceTypeGroupCode();

  public Object clone();
}
