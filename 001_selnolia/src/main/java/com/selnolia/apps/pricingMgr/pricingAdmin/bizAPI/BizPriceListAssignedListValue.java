/*
 * Fills one condition-list value row and writes it: setListId ties the value to its list, setValue
 * sets the text, and create gives the row a key when it has none, then persists it with access
 * checks turned off.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignedListValue;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdPriceListAssignedListValue;
import com.selnolia.bean.simple.PriceListAssignedListValueBean;

import java.io.Serializable;

/**
 * A value of a condition list (PriceListAssignedListValue row).
 */
public class BizPriceListAssignedListValue implements IBizPriceListAssignedListValue, Serializable {

  private PriceListAssignedListValueBean bean;

  public BizPriceListAssignedListValue() throws ICCException {
    bean = new PriceListAssignedListValueBean();
  }

  public BizPriceListAssignedListValue(PriceListAssignedListValueBean bean) {
    this.bean = bean;
  }

  public IRdPriceListAssignedListValue getListValueBean() {
    return bean;
  }

  public void setListId(Long listKey) throws ICCException {
    bean.setPriceListAssignedListKey(listKey);
  }

  public void setValue(String value) throws ICCException {
    bean.setListValue(value);
  }

  public void create() throws ICCException {
    // A bean read from the store already carries its key, so a key is generated only for a new
    // value and a stored row keeps its own.
    if (bean.getPriceListAssignedListValueKey() == null) {
      bean.generateKeys();
    }
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    bean.persist(dc);
  }
}
