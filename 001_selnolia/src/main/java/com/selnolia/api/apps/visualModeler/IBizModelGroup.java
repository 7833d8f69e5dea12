/*
 * Declares a stored model group on top of IPresModelGroup, as a node of a tree. It holds a parent
 * id and has access to its child groups, its models and subassemblies, and the root group of its
 * tree. Name lookups for models, groups, properties, rules and lists come in a form limited to
 * this group (…InThisModelGroup) and a broader form, several with a forceFetch flag. Objects can
 * be put into the group's caches, and clone copies the group under a new parent and returns the
 * new group.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccModelGroups;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A model group kept in the database.
 */
public interface IBizModelGroup extends IPresModelGroup {

  int update() throws ICCException;

  int create() throws ICCException;

  Long getParentId();

  String getName();

  String getDescription();

  /**
   * getChildren, getModelsAndSubassemblies and getModelsAndSubasmbliesInThisTree all return raw
   * ArrayLists and declare ICCException.
   */
  ArrayList getChildren() throws ICCException;

  ArrayList getModelsAndSubassemblies() throws ICCException;

  ArrayList getModelsAndSubasmbliesInThisTree() throws ICCException;

  ArrayList getProperties() throws ICCException;

  ArrayList getRules() throws ICCException;

  ArrayList getLists() throws ICCException;

  IPresModelGroup findModelGroup(String mgName, boolean forceFetch) throws ICCException;

  IPresModelGroup findModelGroup(String mgName) throws ICCException;

  /**
   * getPropertiesInScope has three overloads: one with bIgnoreUIProps, one with no argument, and
   * one with a caller-supplied list props. All return a raw ArrayList.
   */
  ArrayList getPropertiesInScope(boolean bIgnoreUIProps) throws ICCException;

  ArrayList getPropertiesInScope() throws ICCException;

  ArrayList getPropertiesInScope(ArrayList props) throws ICCException;

  ArrayList getRulesInScope() throws ICCException;

  ArrayList getListsInScope() throws ICCException;

  /**
   * Model lookup has a local form with and without forceFetch, and a findModel form that has no
   * forceFetch.
   */
  IPresModel findModelInThisModelGroup(String modelName, boolean forceFetch) throws ICCException;

  IPresModel findModelInThisModelGroup(String modelName) throws ICCException;

  IPresModel findModel(String modelName) throws ICCException;

  IPresProperty findProperty(String propName, boolean forceFetch) throws ICCException;

  IPresProperty findProperty(String propName) throws ICCException;

  IPresProperty findPropertyInThisModelGroup(String propName) throws ICCException;

  IPresRule findRule(String ruleName, boolean forceFetch) throws ICCException;

  IPresRule findRule(String ruleName) throws ICCException;

  IPresRule findRuleInThisModelGroup(String ruleName) throws ICCException;

  IPresConfigList findList(String listName, boolean forceFetch) throws ICCException;

  IPresConfigList findList(String listName) throws ICCException;

  IPresConfigList findListInThisModelGroup(String listName) throws ICCException;

  IPresModelGroup getRootModelGroup() throws ICCException;

  String getRelativePath() throws ICCException;

  String getPath() throws ICCException;

  IPresModelGroup getModelGroupAtPath(String relativePath) throws ICCException;

  /**
   * The caller passes the root group along with the name, the localized flag and an int type, so
   * the caller chooses which tree is searched.
   */
  IPresProperty checkUIPropertyExists(String name, boolean bLocalized, int type, IPresModelGroup root) throws ICCException;

  void setParentId(Long id) throws ICCException;

  void setType(Long type) throws ICCException;

  void setName(String name) throws ICCException;

  void setDescription(String description) throws ICCException;

  void setModelGroupBean(IAccModelGroups bean);

  void addPropertyToCache(IBizProperty aProp);

  void addListToCache(IBizConfigList aList);

  void addRuleToCache(IBizRule aRule);

  void addModelToCache(IBizModel aModel);

  void addModelGroupToCache(IBizModelGroup aModelGroup);

  void createUIProps() throws ICCException;

  /**
   * destName comes with bUseDestName, and the copy is returned as an IBizModelGroup, unlike the
   * void clone of IBizItemRule.
   */
  IBizModelGroup clone(Long parentId, String destName, boolean bUseDestName, Hashtable conflicts) throws ICCException;
}
