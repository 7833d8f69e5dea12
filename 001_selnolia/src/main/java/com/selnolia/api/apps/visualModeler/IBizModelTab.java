/*
 * Declares a stored tab of a model. A tab is loaded by tab id or created, and it carries a model
 * id, a sequence number, a locale, a name and guiding text. It holds IBizModelTabItem entries
 * added through addModelTabItem, and clone copies the tab under a new parent and returns the copy.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccModelTab;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A tab of a model with the items shown on it.
 */
public interface IBizModelTab {

  int create() throws ICCException;

  int load(Long tabId) throws ICCException;

  int update() throws ICCException;

  Long getId();

  Long getModelTabId();

  void setModelId(Long modelId) throws ICCException;

  Long getSequenceNumber();

  void setSequenceNumber(Long value) throws ICCException;

  void setLocale(String value) throws ICCException;

  String getTabName();

  void setTabName(String value) throws ICCException;

  String getTabGuidingText();

  void setTabGuidingText(String value) throws ICCException;

  /**
   * Declares ICCException, unlike every other bean setter in these types.
   */
  void setDataBean(IAccModelTab bean) throws ICCException;

  /**
   * Both item list getters return raw ArrayLists and declare no ICCException.
   */
  ArrayList getModelTabsAssignedItems();

  ArrayList getAssignedModelTabItems();

  /**
   * Takes the IBiz tab item type, the same type whose clone receives the destination tab.
   */
  void addModelTabItem(IBizModelTabItem mti) throws ICCException;

  IBizModelTab clone(Long parentId, Hashtable conflicts) throws ICCException;
}
