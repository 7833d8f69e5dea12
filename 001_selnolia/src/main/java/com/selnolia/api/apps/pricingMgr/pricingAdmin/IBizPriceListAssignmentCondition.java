package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataPriceListAssignmentConditions;

import java.util.ArrayList;

/**
 * A stored node of the condition tree of a price list assignment rule.
 */
public interface IBizPriceListAssignmentCondition extends IPresPriceListAssignmentCondition {

  public Long getPLAConditionKey();

  public Long getPLAssignmentId();

  public void setPLAssignmentId(Long assignmentKey) throws ICCException;

  /** @return the key of the parent node, -1 for the root */
  public Long getParentId();

  public void setParentId(Long parentKey) throws ICCException;

  public void setConditionType(Long conditionType) throws ICCException;

  public void setBooleanOperator(Long booleanOperator) throws ICCException;

  public void setFunction1(String function1) throws ICCException;

  public void setProperty1(String property1) throws ICCException;

  public void setOperator(Long operator) throws ICCException;

  public void setFunction2(String function2) throws ICCException;

  public void setProperty2(String property2) throws ICCException;

  public void setNullAction(Long nullAction) throws ICCException;

  public int getChildrenSize();

  /** @return the stored data of this node */
  public IDataPriceListAssignmentConditions getRuleCondition();

  /** Gives a new node its key. */
  public void generateKeys() throws ICCException;

  /** Stores this node (inserts it when new). */
  public void update() throws ICCException;

  /** Deletes this node and its children. */
  public void remove() throws ICCException;
}
