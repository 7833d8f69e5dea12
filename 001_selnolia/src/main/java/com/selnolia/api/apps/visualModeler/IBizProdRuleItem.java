/*
 * Declares one rule entry of a product rule set: its rule id and rule set id, an enabled flag, a
 * priority, a sequence number, and start and end dates, plus who created and last updated it and
 * when. create, update and remove act on the entry. Apart from getCreatedBy, the creation and
 * update fields have only setters, and the rule set id has only a setter.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.sql.Timestamp;

/**
 * A rule of a product rule set, with its priority, sequence number and dates.
 */
public interface IBizProdRuleItem {

  Long getRuleId();

  void setRuleId(Long ruleId) throws ICCException;

  void setRuleSetId(Long ruleSetId) throws ICCException;

  /**
   * Returns a primitive boolean, so unlike the Long getters it can never return null.
   */
  boolean getIsEnabled();

  void setIsEnabled(boolean enabled) throws ICCException;

  Long getPriority();

  void setPriority(Long priority) throws ICCException;

  Long getSequenceNumber();

  void setSequenceNumber(Long sequenceNumber) throws ICCException;

  Timestamp getRuleItemStartDate();

  void setRuleItemStartDate(Timestamp date) throws ICCException;

  Timestamp getRuleItemEndDate();

  void setRuleItemEndDate(Timestamp date) throws ICCException;

  Long getCreatedBy();

  void setCreatedBy(Long userKey) throws ICCException;

  void setCreationDate(Timestamp date) throws ICCException;

  void setUpdatedBy(Long userKey) throws ICCException;

  void setUpdateDate(Timestamp date) throws ICCException;

  int create() throws ICCException;

  int update() throws ICCException;

  int remove() throws ICCException;
}
