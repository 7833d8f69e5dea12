package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccProductRuleAssignment;

/**
 * Assignment of a product rule set to a product.
 */
public interface IBizProductRuleAssignment {

  void setProductRuleAssignment(IAccProductRuleAssignment bean);

  IBizProdRuleSet getRuleSet() throws ICCException;
}
