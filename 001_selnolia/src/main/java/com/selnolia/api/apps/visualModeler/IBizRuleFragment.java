/*
 * Declares one stored fragment of a rule condition on top of IPresRuleFragment. It belongs to a
 * rule key and a parent key, and it carries a fragment type, a boolean operator, an operator, a
 * null action, two function and property pairs, and a sequence number. Like a rule action, it is
 * keyed, created, updated, removed, cloned and written as XML.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccRuleFragment;
import com.selnolia.bean.simple.IRdRuleFragment;

/**
 * A fragment of a rule condition kept in the database.
 */
public interface IBizRuleFragment extends IPresRuleFragment {

  IRdRuleFragment getRuleFragment();

  void setRuleFragment(IAccRuleFragment bean);

  void setRuleKey(Long ruleKey) throws ICCException;

  void setParentKey(Long parentKey) throws ICCException;

  void setFragmentType(Long type) throws ICCException;

  /**
   * The boolean operator, operator and null action are set as Long values, and the get...Code
   * methods below turn a String into an int code.
   */
  void setBoolOp(Long boolOp) throws ICCException;

  void setOperator(Long operator) throws ICCException;

  void setNullAction(Long nullAction) throws ICCException;

  void setFunction1(String function) throws ICCException;

  void setProperty1(String property) throws ICCException;

  void setFunction2(String function) throws ICCException;

  void setProperty2(String property) throws ICCException;

  void setSequenceNumber(Long sequenceNumber) throws ICCException;

  /**
   * These return a primitive int and declare no exception, while the matching setters take Long,
   * so a code must be widened before it is set.
   */
  int getBooleanOperatorCode(String boolOp);

  int getOperatorCode(String operator);

  int getNullActionCode(String nullAction);

  void generateKeys() throws ICCException;

  int create() throws ICCException;

  int update() throws ICCException;

  int remove() throws ICCException;

  /**
   * Takes both a new rule key and a new parent key, so a copied fragment can sit under a different
   * rule and parent.
   */
  IBizRuleFragment clone(Long ruleKey, Long parentKey) throws ICCException;

  void toXML(StringBuffer outBuffer, int aIndent) throws ICCException;
}
