package com.selnolia.reference.apps.orderMgmt.orders.bean;

import com.selnolia.api.dataservices.IDataList;
import com.selnolia.reference.apps.commerce.bean.DataListPresentation;

/**
 * The list of orders a workspace page shows (LightWeightOrders rows).
 */
public class LightWeightOrdersListBeanPresentation extends DataListPresentation {

  public LightWeightOrdersListBeanPresentation(IDataList list) {
    super(list);
  }
}
