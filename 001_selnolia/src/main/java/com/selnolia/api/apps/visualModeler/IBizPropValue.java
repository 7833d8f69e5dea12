/*
 * Declares a stored property value of an item on top of IPresPropValue. It ties an item key, a
 * property key and a version key to a value, with a localized value, a localizable flag, a formula
 * flag and a generated flag. It can be loaded by id, created, updated, removed or deleted, and
 * written as XML into a shared buffer. clone copies it under a new parent and version, checked
 * against the destination properties in scope.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccPropertyValue;
import com.selnolia.bean.simple.IRdPropertyValue;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A property value of an item kept in the database.
 */
public interface IBizPropValue extends IPresPropValue {

  int load(Long id) throws ICCException;

  int update() throws ICCException;

  int create() throws ICCException;

  int remove() throws ICCException;

  void toXML(StringBuffer outBuffer, int aIndent) throws ICCException;

  Long getId();

  /**
   * getPropertyId and getPropertyKey both return Long, and setPropertyKey is the only setter
   * declared for either.
   */
  Long getPropertyId();

  String getValue();

  String getVal();

  Long getItemKey();

  Long getPropertyKey();

  /**
   * A boxed Boolean, so it can be null; setLocalizable takes a boxed Boolean too.
   */
  Boolean getLocalizable();

  String getLocalizedValue();

  IPresProperty getPropertyDefinition() throws ICCException;

  int delete() throws ICCException;

  void setLocaleName(String lang) throws ICCException;

  void setValue(String val) throws ICCException;

  void setItemKey(Long key) throws ICCException;

  void setVersionKey(Long key) throws ICCException;

  void setPropertyKey(Long key) throws ICCException;

  void setLocalizedValue(String val) throws ICCException;

  void setLocalizable(Boolean localizable) throws ICCException;

  /**
   * The version id is passed alongside the parent id, which matches setVersionKey.
   * destPropertiesInScope and conflicts are raw collections.
   */
  void clone(Long parentId, Long versionId, ArrayList destPropertiesInScope, Hashtable conflicts) throws ICCException;

  IRdPropertyValue getPropertyValueBean();

  void setPropertyValueBean(IAccPropertyValue bean);

  boolean isListNameInScope(String listName) throws ICCException;

  IPresPropValue findPropValue(Long itemId, Long propId) throws ICCException;

  /**
   * The formula flag is a String, not a Boolean like the localizable flag. setGeneratedFlag has no
   * getter here.
   */
  String getIsFormula();

  void setIsFormula(String formula) throws ICCException;

  void setGeneratedFlag(String flag) throws ICCException;
}
