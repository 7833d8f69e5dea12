package com.selnolia.reference.apps.orderMgmt.oil.bean;

import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItemPresentation;
import com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean;

/**
 * What a page shows of an order inquiry list line, and how the line is delivered: shipped to an
 * address or picked up at a store (the line option code).
 */
public class OrderInquiryListLineItemPresentationBean extends LineItemPresentationBean
    implements IOrderInquiryListLineItemPresentation {

  /** Line option code of a line that is shipped. */
  public static final Long SHIP_OPTION = new Long(10L);
  /** Line option code of a line that is picked up at a store. */
  public static final Long PICKUP_OPTION = new Long(20L);

  public OrderInquiryListLineItemPresentationBean(OrderInquiryListPresentationBean cartBean,
      IOrderInquiryListLineItem lineItem) {
    super(cartBean, lineItem);
  }
}
