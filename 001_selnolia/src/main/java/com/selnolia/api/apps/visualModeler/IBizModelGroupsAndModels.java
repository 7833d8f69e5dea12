/*
 * Declares a node of the combined tree of model groups and models on top of
 * IPresModelGroupsAndModels. Each node has an id, a parent id, a type and a name, reaches the tree
 * root through getMGModelsRoot, and lists its children and the properties, rules and lists in
 * scope. For copying, it declares canCopy, doConflictsExist and copyChild, which pass around a raw
 * conflicts Hashtable like the clone methods of the other types. The bean getters return the
 * read-side beans behind the node.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccModelGroupsAndModels;
import com.selnolia.bean.simple.IRdConfigRuleList;
import com.selnolia.bean.simple.IRdModelGroupsAndModels;
import com.selnolia.bean.simple.IRdPropertyList;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A node of the model group and model tree.
 */
public interface IBizModelGroupsAndModels extends IPresModelGroupsAndModels {

  Long getId();

  Long getParentId();

  Long getType();

  String getName();

  IRdModelGroupsAndModels getModelGroupsAndModelsBean();

  IPresModelGroupsAndModels getMGModelsRoot() throws ICCException;

  /**
   * Both child getters return raw ArrayLists and declare ICCException.
   */
  ArrayList getChildMGsModels() throws ICCException;

  ArrayList getChildModelGroupsAndModels() throws ICCException;

  ArrayList getRules() throws ICCException;

  ArrayList getPropertiesInScope() throws ICCException;

  ArrayList getRulesInScope() throws ICCException;

  ArrayList getListsInScope() throws ICCException;

  String getRelativePath() throws ICCException;

  String getPath() throws ICCException;

  boolean canCopy(Long srcId) throws ICCException;

  /**
   * Takes the caller's conflicts table along with the three candidate lists. copyChild takes a
   * Hashtable of the same name.
   */
  boolean doConflictsExist(IPresModelGroupsAndModels destMGM, ArrayList properties, ArrayList lists, ArrayList rules, Hashtable conflicts) throws ICCException;

  void setModelGroupsAndModelsBean(IAccModelGroupsAndModels bean);

  /**
   * Takes the old and new names as Strings. IBizRule declares updatePropertyName with the same
   * pair.
   */
  void updatePropNameInRules(String oldName, String newName) throws ICCException;

  void copyChild(IBizModelGroupsAndModels srcMGM, String destName, boolean bUseDestName, Hashtable conflicts) throws ICCException;

  boolean propertyRedefined(String propName) throws ICCException;

  /**
   * Both list bean getters return IRd types and declare no ICCException.
   */
  IRdConfigRuleList getRuleListBean();

  IRdPropertyList getPropertyListBean();
}
