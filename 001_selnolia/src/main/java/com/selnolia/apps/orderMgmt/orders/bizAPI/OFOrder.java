package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.bean.simple.OrderBean;

import java.util.Vector;

/**
 * An order loaded from the order fulfilment (OF) system. Its discounts are not priced here but
 * taken from the OF order, as set by the factory.
 */
public class OFOrder extends Order {

  protected Vector shipDiscountVector = null;

  public OFOrder(OrderBean bean) throws OrderInquiryListAPIException {
    super(bean);
  }

  /** The price-level discounts (PricingActionRecord) of the OF order. */
  public void setDiscountVector(Vector discounts) {
    discountVector = discounts;
  }

  /** The shipping discounts (PricingActionRecord) of the OF order. */
  public void setShipDiscountVector(Vector discounts) {
    shipDiscountVector = discounts;
  }

  public Vector getDiscountVector() {
    return discountVector;
  }

  public Vector getShipDiscountVector() {
    return shipDiscountVector;
  }
}
