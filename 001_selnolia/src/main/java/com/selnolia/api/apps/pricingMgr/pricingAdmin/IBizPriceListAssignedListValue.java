/*
 * Declares one condition list value: getListValueBean exposes its stored data, setListId and
 * setValue fill it, and create inserts it; these three methods can throw ICCException.
 */
package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdPriceListAssignedListValue;

/**
 * A value of a condition list.
 */
public interface IBizPriceListAssignedListValue {

  public IRdPriceListAssignedListValue getListValueBean();

  public void setListId(Long listKey) throws ICCException;

  public void setValue(String value) throws ICCException;

  /** Inserts the value. */
  public void create() throws ICCException;
}
