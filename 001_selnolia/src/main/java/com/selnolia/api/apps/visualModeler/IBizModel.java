/*
 * Declares a stored model or subassembly on top of IPresModel. It is loaded by numeric id or by a
 * path string, and it gives access to its latest version and its input and output properties. Name
 * lookups for properties, rules and lists come in two forms: one limited to this model (the
 * ...InThisModel methods) and one without that limit. Only the property and rule lookups also
 * offer a forceFetch flag. Objects can be put into the model's caches through the three
 * add...ToCache methods.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccModelsAndSubassemblies;

import java.util.ArrayList;

/**
 * A model or subassembly kept in the database.
 */
public interface IBizModel extends IPresModel {

  /**
   * Two load overloads exist: this one takes the numeric id and the next takes a path string. Both
   * return an int and declare ICCException.
   */
  int load(Long id) throws ICCException;

  int load(String modelPath) throws ICCException;

  int update() throws ICCException;

  int create() throws ICCException;

  /**
   * Unlike the toXML methods of item rules, rules and property values, this one also takes a
   * locale String.
   */
  void toXML(StringBuffer outBuffer, int aIndent, String locale) throws ICCException;

  String getDescription();

  Long getType();

  String getName();

  IPresVersion getLatestVersion() throws ICCException;

  Long getLatestVersionId() throws ICCException;

  ArrayList getProperties() throws ICCException;

  ArrayList getRules() throws ICCException;

  ArrayList getLists() throws ICCException;

  /**
   * Only the property and rule lookups take forceFetch. findList has no such overload here.
   */
  IPresProperty findProperty(String propName, boolean forceFetch) throws ICCException;

  IPresProperty findProperty(String propName) throws ICCException;

  IPresProperty findPropertyInThisModel(String propName) throws ICCException;

  IPresRule findRule(String ruleName, boolean forceFetch) throws ICCException;

  IPresRule findRule(String ruleName) throws ICCException;

  IPresRule findRuleInThisModel(String ruleName) throws ICCException;

  IPresConfigList findList(String listName) throws ICCException;

  IPresConfigList findListInThisModel(String listName) throws ICCException;

  /**
   * This overload takes bIgnoreUIProps, while the no-argument form below does not expose that
   * choice.
   */
  ArrayList getPropertiesInScope(boolean bIgnoreUIProps) throws ICCException;

  ArrayList getPropertiesInScope() throws ICCException;

  ArrayList getRulesInScope() throws ICCException;

  ArrayList getListsInScope() throws ICCException;

  /**
   * Declares no exception, unlike getRelativePath, getPath and getRelativeModelGroupPath below. It
   * pairs with setXMLFilePath.
   */
  String getXMLFilePath();

  String getRelativePath() throws ICCException;

  String getPath() throws ICCException;

  String getRelativeModelGroupPath() throws ICCException;

  void setName(String name) throws ICCException;

  void setDescription(String desc) throws ICCException;

  void setParentId(Long id) throws ICCException;

  void setModelType(Long type) throws ICCException;

  void setModelBean(IAccModelsAndSubassemblies mb);

  void setXMLFilePath(String path) throws ICCException;

  /**
   * The cache adders take the IBiz types rather than the IPres types the finders return, and they
   * declare no ICCException.
   */
  void addPropertyToCache(IBizProperty aProp);

  void addListToCache(IBizConfigList aList);

  void addRuleToCache(IBizRule aRule);

  ArrayList getInputProperties() throws ICCException;

  ArrayList getOutputProperties() throws ICCException;

  /**
   * Input and output properties are set from a raw list of property names, and the getters return
   * raw ArrayLists, so element types are not checked by the compiler.
   */
  void setInputProperties(ArrayList propNames) throws ICCException;

  void setOutputProperties(ArrayList propNames) throws ICCException;
}
