/*
 * Declares the stored side of an item rule on top of IPresItemRule. It ties an item id to a rule
 * id within the version given to setVersionId, with a sequence number, a check point, start and
 * end dates and a rule priority. The data comes through the setters or setItemRuleBean. create,
 * update, remove and delete act on the record, clone copies it under a new parent, and toXML
 * appends it to a buffer the caller shares.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccItemRule;
import com.selnolia.bean.simple.IRdItemRule;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A rule attached to an item of a model version.
 */
public interface IBizItemRule extends IPresItemRule {

  int create() throws ICCException;

  int update() throws ICCException;

  int remove() throws ICCException;

  Long getId();

  Long getCheckPoint();

  Timestamp getEndDate();

  Timestamp getStartDate();

  Long getItemId();

  Long getRuleId();

  Long getSequenceNo();

  IRdItemRule getItemRuleBean();

  /**
   * Returns the linked rule as an IPresRule. Unlike the plain id getters, it declares
   * ICCException, so callers must handle a failed lookup.
   */
  IPresRule getRule() throws ICCException;

  int delete() throws ICCException;

  void setVersionId(Long key) throws ICCException;

  void setCheckPoint(Long checkPnt) throws ICCException;

  void setEndDate(Timestamp date) throws ICCException;

  void setStartDate(Timestamp date) throws ICCException;

  void setItemId(Long key) throws ICCException;

  void setRuleId(Long key) throws ICCException;

  void setSequenceNo(Long seq) throws ICCException;

  /**
   * Takes the writable IAccItemRule bean, while getItemRuleBean returns an IRdItemRule. It
   * declares no ICCException.
   */
  void setItemRuleBean(IAccItemRule irb);

  /**
   * destRulesInScope and conflicts are raw collections, so the compiler does not check their
   * element types. The method returns nothing, so callers see the copy only through its side
   * effects.
   */
  void clone(Long parentId, ArrayList destRulesInScope, Hashtable conflicts) throws ICCException;

  /**
   * Appends to the caller's buffer instead of returning a String, so several objects can be
   * written into one document. aIndent comes from the caller.
   */
  void toXML(StringBuffer outBuffer, int aIndent) throws ICCException;

  void setRulePriority(Long value) throws ICCException;

  Long getRulePriority() throws ICCException;
}
