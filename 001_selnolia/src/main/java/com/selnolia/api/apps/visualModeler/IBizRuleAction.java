/*
 * Declares a stored rule action on top of IPresRuleAction. It belongs to a rule key and carries an
 * action type, a message type and message, a formula, a property name and value, an assignment
 * item, a sequence number and a locale. It can be loaded by id, keyed with generateKeys, created,
 * updated, removed, cloned under a new rule key, and written as XML into a shared buffer.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccRuleAction;

/**
 * An action of a rule kept in the database.
 */
public interface IBizRuleAction extends IPresRuleAction {

  void setRuleActionBean(IAccRuleAction bean);

  void setRuleKey(Long ruleKey) throws ICCException;

  void setActionType(Long type) throws ICCException;

  void setActionMessageType(Long type) throws ICCException;

  void setMessage(String message) throws ICCException;

  void setActionFormula(String formula) throws ICCException;

  void setPropName(String propName) throws ICCException;

  void setPropValue(String propValue) throws ICCException;

  void setAssignmentItem(String item) throws ICCException;

  void setSequenceNumber(Long sequenceNumber) throws ICCException;

  void setLocaleName(String locale) throws ICCException;

  int load(Long id) throws ICCException;

  void generateKeys() throws ICCException;

  int create() throws ICCException;

  int update() throws ICCException;

  int remove() throws ICCException;

  /**
   * Takes only the new rule key and returns the copy, while IBizRuleFragment.clone also takes a
   * parent key.
   */
  IBizRuleAction clone(Long ruleKey) throws ICCException;

  void toXML(StringBuffer outBuffer, int aIndent) throws ICCException;
}
