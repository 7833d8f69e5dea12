package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;

/**
 * Read view of a rule action: a message (type 0), an expansion (type 1) or an assignment
 * (type 2).
 */
public interface IPresRuleAction {

  Long getId();

  Long getActionType();

  Long getActionMessageType();

  String getActionFormula();

  String getPropName();

  String getPropValue();

  Long getSequenceNumber();

  ArrayList getActionItems() throws ICCException;
}
