/*
 * Holds one condition list bean and its values. getValues reads the value rows for the list key
 * once and caches them; setListBean swaps the bean and drops that cache. create persists the bean,
 * generating a key only when it has none. removeListVals erases each stored value row of the list,
 * and delete runs it before erasing the list row itself. getAssignedListsList reads every list
 * sorted by ListName, whatever bean is held.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignedLists;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccPriceListAssignedLists;
import com.selnolia.bean.simple.PriceListAssignedListValueBean;
import com.selnolia.bean.simple.PriceListAssignedListValueListBean;
import com.selnolia.bean.simple.PriceListAssignedListsBean;
import com.selnolia.bean.simple.PriceListAssignedListsListBean;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A condition list of the price list assignment rules (PriceListAssignedLists row) with its
 * values (PriceListAssignedListValue rows).
 */
public class BizPriceListAssignedLists implements IBizPriceListAssignedLists, Serializable {

  private IAccPriceListAssignedLists listBean;

  /**
   * Cached values: null until getValues first runs, and null again after setListBean so that the
   * next call reads the rows of the new list.
   */
  private ArrayList values = null;

  public BizPriceListAssignedLists() throws ICCException {
    listBean = new PriceListAssignedListsBean();
  }

  /**
   * Shared by the list reads below: page size and result limit of -1, and access checks off.
   */
  private static DataContext newContext() {
    DataContext dc = new DataContext();
    dc.setNumPerPage(-1);
    dc.setMaxResults(-1);
    dc.disableAccessCheck();
    return dc;
  }

  public IAccPriceListAssignedLists getListBean() {
    return listBean;
  }

  public void setListBean(IAccPriceListAssignedLists listBean) throws ICCException {
    this.listBean = listBean;
    this.values = null;
  }

  public Long getPriceListAssignedListKey() {
    return listBean.getPriceListAssignedListKey();
  }

  /**
   * These casts need the held bean to be a PriceListAssignedListsBean; a bean of another class
   * given to setListBean makes the setters, create and delete throw ClassCastException.
   */
  public void setName(String name) throws ICCException {
    ((PriceListAssignedListsBean) listBean).setListName(name);
  }

  public void setDescription(String description) throws ICCException {
    ((PriceListAssignedListsBean) listBean).setDescription(description);
  }

  public void setCreatedBy(Long userKey) throws ICCException {
    ((PriceListAssignedListsBean) listBean).setCreatedBy(userKey);
  }

  public void setCreationDate(Timestamp date) throws ICCException {
    ((PriceListAssignedListsBean) listBean).setCreateDate(date);
  }

  public void setUpdatedBy(Long userKey) throws ICCException {
    ((PriceListAssignedListsBean) listBean).setUpdatedBy(userKey);
  }

  public void setUpdateDate(Timestamp date) throws ICCException {
    ((PriceListAssignedListsBean) listBean).setUpdateDate(date);
  }

  /**
   * The values as read the first time (BizPriceListAssignedListValue objects), so that they can
   * be put back after a failed overwrite.
   */
  public ArrayList getValues() throws ICCException {
    if (values == null) {
      values = new ArrayList();
      // A list without a key has no stored values, so the cache stays an empty list instead of a
      // query being run with a null key.
      if (getPriceListAssignedListKey() != null) {
        PriceListAssignedListValueListBean list = new PriceListAssignedListValueListBean();
        list.restore(newContext(), QueryHelper.newWhereClause("PriceListAssignedListKey", DsQueryOperators.EQUALS, getPriceListAssignedListKey()));
        for (Iterator it = list.getIterator(); it.hasNext();) {
          values.add(new BizPriceListAssignedListValue((PriceListAssignedListValueBean) it.next()));
        }
      }
    }
    return values;
  }

  public ArrayList getAssignedListsList() throws ICCException {
    PriceListAssignedListsListBean lists = new PriceListAssignedListsListBean();
    // The result holds the raw list beans, not BizPriceListAssignedLists wrappers.
    lists.addSort("ListName", true);
    lists.restore(newContext(), null);
    ArrayList result = new ArrayList();
    for (Iterator it = lists.getIterator(); it.hasNext();) {
      result.add(it.next());
    }
    return result;
  }

  public void create() throws ICCException {
    PriceListAssignedListsBean bean = (PriceListAssignedListsBean) listBean;
    // A bean that already has a key keeps it, so create does not give a stored list a second key.
    if (bean.getPriceListAssignedListKey() == null) {
      bean.generateKeys();
    }
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    bean.persist(dc);
  }

  public void removeListVals() throws ICCException {
    // An unsaved list has no value rows, so nothing is read or erased.
    if (getPriceListAssignedListKey() == null) {
      return;
    }
    PriceListAssignedListValueListBean list = new PriceListAssignedListValueListBean();
    list.restore(newContext(), QueryHelper.newWhereClause("PriceListAssignedListKey", DsQueryOperators.EQUALS, getPriceListAssignedListKey()));
    for (Iterator it = list.getIterator(); it.hasNext();) {
      PriceListAssignedListValueBean value = (PriceListAssignedListValueBean) it.next();
      // Each value row is erased and persisted on its own; an exception part way through stops the
      // loop with the earlier rows already handled.
      value.erase();
      value.persist();
    }
  }

  public void delete() throws ICCException {
    // Values go first, so the list row is not removed while value rows still carry its key; the
    // values cache is left as it was.
    removeListVals();
    PriceListAssignedListsBean bean = (PriceListAssignedListsBean) listBean;
    // A list that never got a key has no row, so only the value step applies to it.
    if (bean.getPriceListAssignedListKey() != null) {
      bean.erase();
      bean.persist();
    }
  }
}
