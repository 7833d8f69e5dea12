/*
 * Declares a product rule set: a read-side bean from getRuleSet, set from a writable one through
 * setRuleSet, plus a name, description, start and end dates, and creator and updater fields.
 * getValues and getUnattachedRules return its rule lists. generateKeys, update and remove act on
 * the set, and no create is declared here.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccProductRuleSet;
import com.selnolia.bean.simple.IRdProductRuleSet;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A product rule set: a named, dated list of rules (rule items) that products and categories are
 * assigned to.
 */
public interface IBizProdRuleSet {

  /**
   * Two Long ids, getId and getProductRuleSetKey, are exposed side by side, and neither declares
   * an exception.
   */
  Long getId();

  Long getProductRuleSetKey();

  IRdProductRuleSet getRuleSet();

  void setRuleSet(IAccProductRuleSet bean);

  String getRuleSetName();

  void setRuleSetName(String name) throws ICCException;

  String getRuleSetDescription();

  void setRuleSetDescription(String description) throws ICCException;

  Timestamp getRuleSetStartDate();

  void setRuleSetStartDate(Timestamp date) throws ICCException;

  Timestamp getRuleSetEndDate();

  void setRuleSetEndDate(Timestamp date) throws ICCException;

  Long getCreatedBy();

  void setCreatedBy(Long userKey) throws ICCException;

  void setCreationDate(Timestamp date) throws ICCException;

  void setUpdatedBy(Long userKey) throws ICCException;

  void setUpdateDate(Timestamp date) throws ICCException;

  /**
   * Unlike the field getters above, these two declare ICCException. They return raw ArrayLists.
   */
  ArrayList getValues() throws ICCException;

  ArrayList getUnattachedRules() throws ICCException;

  void generateKeys() throws ICCException;

  int update() throws ICCException;

  int remove() throws ICCException;
}
