package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import java.util.ArrayList;

/**
 * A node of the condition tree of a price list assignment rule, for display and export: a boolean
 * operator (condition type 0) over its children, or a comparison (condition type 1)
 * function1(property1) operator function2(property2).
 */
public interface IPresPriceListAssignmentCondition {

  public Long getConditionType();

  /** 0 and, 1 or, 2 and not, 3 or not, 4 not (on a comparison); null for a plain comparison */
  public Long getBooleanOperator();

  /** @return the child nodes (IPresPriceListAssignmentCondition), never null */
  public ArrayList getChildren();

  public String getFunction1();

  public String getProperty1();

  /** index into the relational operators (==, !=, <, <=, >, >=, in, not in, contains) */
  public Long getOperator();

  public String getFunction2();

  public String getProperty2();

  /** 0 rule is true, 1 rule is false, 2 fragment is true, 3 fragment is false */
  public Long getNullAction();
}
