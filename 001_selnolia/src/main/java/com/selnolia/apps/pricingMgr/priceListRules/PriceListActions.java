/*
 * Holds a rule's actions in the order they were added. getActions(type) filters them by
 * PriceListAction.getType, for example 1 for assignment actions. getActions() returns the live
 * internal list, so a caller's changes alter this object.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceListActions {
  private static final Logger LOG = LogManager.getLogger(PriceListActions.class);
  private ArrayList actionsList = new ArrayList(10);

  /**
   * Builds a new list on each call; it is empty when nothing matches.
   */
  public ArrayList getActions(int type) {
    ArrayList toReturn = new ArrayList(10);
    for (int i=0;i<actionsList.size();i++) {
      if (((PriceListAction)actionsList.get(i)).getType() == type){
        toReturn.add(actionsList.get(i));
      }
    }
    return toReturn;
  }

  public ArrayList getActions() {
    return actionsList;
  }

  public void addAction(PriceListAction action) {
    actionsList.add(action);
  }

  public void printData() {
	if( LOG.isDebugEnabled() ){
      LOG.debug("<ACTIONS>");
      for (int i=0;i<actionsList.size();i++) {
        ((PriceListAction)actionsList.get(i)).printData();
      }
      LOG.debug("</ACTIONS>");
    }
  }
}
