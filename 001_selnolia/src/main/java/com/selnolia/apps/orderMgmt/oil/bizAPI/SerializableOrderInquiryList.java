package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.bean.simple.OrderInquiryListBean;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What the session keeps of an order inquiry list that is being changed: its bean and its pending
 * (dirty and dead) configurations. The list is rebuilt from it by the list's constructor that
 * takes it.
 */
public class SerializableOrderInquiryList implements Serializable {

  protected OrderInquiryListBean orderInquiryListBean;
  protected Hashtable dirtyConfigurations;
  protected Vector deadConfigurations;

  public SerializableOrderInquiryList(OrderInquiryList list) {
    orderInquiryListBean = (OrderInquiryListBean) list.getDataBean();
    dirtyConfigurations = list.getDirtyConfigurationTable();
    deadConfigurations = list.getDeadConfigurationList();
  }

  public OrderInquiryListBean getOrderInquiryListBean() {
    return orderInquiryListBean;
  }

  public Hashtable getDirtyConfigurations() {
    return dirtyConfigurations;
  }

  public Vector getDeadConfigurations() {
    return deadConfigurations;
  }
}
