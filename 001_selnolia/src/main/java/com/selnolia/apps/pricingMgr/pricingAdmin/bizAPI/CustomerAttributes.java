/*
 * Queries the customer properties once, sorted ascending by Name, through a data context with both
 * paging settings at -1 and no access check, and turns each returned bean into a
 * BizCustomerProperty in that order.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.ICustomerAttributes;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.CustomerPropertyBean;
import com.selnolia.bean.simple.CustomerPropertyListBean;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The customer attributes price list assignment rules can test.
 */
public class CustomerAttributes implements ICustomerAttributes {

  public CustomerAttributes() {
  }

  /**
   * @return a new BizCustomerProperty for every stored attribute, by name
   */
  public ArrayList getCustomerPropertyList() throws ICCException {
    CustomerPropertyListBean list = new CustomerPropertyListBean();
    DataContext dc = new DataContext();
    dc.setNumPerPage(-1);
    dc.setMaxResults(-1);
    dc.disableAccessCheck();
    list.addSort("Name", true);
    list.restore(dc, null);
    ArrayList result = new ArrayList();
    // The result keeps the sort order of the restored list, and no matching rows yield an empty
    // ArrayList rather than null.
    for (Iterator it = list.getIterator(); it.hasNext();) {
      result.add(new BizCustomerProperty((CustomerPropertyBean) it.next()));
    }
    return result;
  }
}
