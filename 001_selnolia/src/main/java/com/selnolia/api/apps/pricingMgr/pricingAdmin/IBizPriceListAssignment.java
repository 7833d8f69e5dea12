package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataPriceListAssignment;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * An assignment rule of a price list: the price list is available to the users whose attributes
 * satisfy its condition tree between its start and end dates.
 */
public interface IBizPriceListAssignment {

  public Long getPLAKey();

  public void setPriceListKey(Long priceListKey) throws ICCException;

  public String getName();

  public void setName(String name) throws ICCException;

  public String getDescription();

  public void setDescription(String description) throws ICCException;

  public String getComments();

  public void setComments(String comments) throws ICCException;

  /** 1 if the rule grants the price list when it holds (see the rule files' trigger) */
  public Long getTrigger();

  public void setTrigger(Long trigger) throws ICCException;

  public Timestamp getStartDate();

  public void setStartDate(Timestamp startDate) throws ICCException;

  public Timestamp getEndDate();

  public void setEndDate(Timestamp endDate) throws ICCException;

  public void setStatus(Long status) throws ICCException;

  public void setCreatedBy(Long userKey) throws ICCException;

  public void setCreationDate(Timestamp date) throws ICCException;

  public void setUpdatedBy(Long userKey) throws ICCException;

  public void setUpdateDate(Timestamp date) throws ICCException;

  public IPresPriceListAssignmentCondition getRootCondition() throws ICCException;

  public void setRootCondition(IBizPriceListAssignmentCondition root) throws ICCException;

  /** @return every node of the condition tree (IBizPriceListAssignmentCondition), root first */
  public ArrayList getConditions() throws ICCException;

  /** @return the condition tree in infix form, e.g. (a == 1 and b in list) */
  public String getConditionString() throws ICCException;

  public IDataPriceListAssignment getPriceListAssignmentBean();

  public void setPriceListAssignmentBean(IDataPriceListAssignment bean) throws ICCException;

  /** Appends the rule element of the price list's rule file. */
  public void toXML(StringBuffer out) throws ICCException;

  public void generateKeys() throws ICCException;

  /** Inserts a new rule. */
  public void create() throws ICCException;

  /** Stores the rule (inserts it when new). */
  public void update() throws ICCException;

  /** Deletes the rule and its conditions. */
  public void remove() throws ICCException;
}
