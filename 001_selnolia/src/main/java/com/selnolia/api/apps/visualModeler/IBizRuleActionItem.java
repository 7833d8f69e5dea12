package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

/**
 * One item an expansion action picks, with the range of the action's formula it applies to and
 * its quantity.
 */
public interface IBizRuleActionItem {

  String getItem();

  void setItem(String item) throws ICCException;

  void setActionKey(Long actionKey) throws ICCException;

  Long getResultMin();

  void setResultMin(Long min) throws ICCException;

  Long getResultMax();

  void setResultMax(Long max) throws ICCException;

  void setQuantity(Long quantity) throws ICCException;

  String getQuantityFormula();

  void setQuantityFormula(String formula) throws ICCException;

  Long getSequenceNumber();

  void setSequenceNumber(Long sequenceNumber) throws ICCException;

  int create() throws ICCException;

  int update() throws ICCException;
}
