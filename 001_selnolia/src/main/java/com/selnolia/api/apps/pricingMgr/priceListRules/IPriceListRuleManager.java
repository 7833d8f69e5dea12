package com.selnolia.api.apps.pricingMgr.priceListRules;

import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.bean.simple.PriceListOnlyListBean;

import java.util.ArrayList;

/**
 * Runs the assignment rules of price lists against the attributes of a user.
 */
public interface IPriceListRuleManager {

  /**
   * @param priceLists the candidate price lists
   * @param assignmentAttributes PriceListAssignmentAttribute objects of the user
   * @return the price lists the rules make available
   */
  public PriceListOnlyListBean filterPriceListsWithRules(PriceListOnlyListBean priceLists, ArrayList assignmentAttributes)
      throws PricingEngineException;
}
