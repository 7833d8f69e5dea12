package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccPriceListAssignedLists;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A named condition list that price list assignment rules refer to (function "list").
 */
public interface IBizPriceListAssignedLists {

  public IAccPriceListAssignedLists getListBean();

  public void setListBean(IAccPriceListAssignedLists listBean) throws ICCException;

  public Long getPriceListAssignedListKey();

  public void setName(String name) throws ICCException;

  public void setDescription(String description) throws ICCException;

  public void setCreatedBy(Long userKey) throws ICCException;

  public void setCreationDate(Timestamp date) throws ICCException;

  public void setUpdatedBy(Long userKey) throws ICCException;

  public void setUpdateDate(Timestamp date) throws ICCException;

  /** @return the values of the list (IBizPriceListAssignedListValue) */
  public ArrayList getValues() throws ICCException;

  /** @return every condition list (IRdPriceListAssignedLists beans) */
  public ArrayList getAssignedListsList() throws ICCException;

  /** Inserts the list. */
  public void create() throws ICCException;

  /** Deletes the list and its values. */
  public void delete() throws ICCException;

  /** Deletes the values of the list. */
  public void removeListVals() throws ICCException;
}
