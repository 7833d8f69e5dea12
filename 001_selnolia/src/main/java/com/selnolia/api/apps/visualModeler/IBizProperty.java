/*
 * Declares a stored property definition on top of IPresProperty. It has a parent key and parent
 * id, a type and property type, default and localized default values, and a locale. It can be
 * loaded, created, updated, removed or deleted, and written as XML with a compile context. It is
 * checked against lists of properties for existing or conflicting entries, and clone returns a
 * copy under a new parent, given the lists in scope.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccProperty;
import com.selnolia.bean.simple.IRdProperty;

import java.util.ArrayList;

/**
 * A property definition kept in the database.
 */
public interface IBizProperty extends IPresProperty {

  int load(Long id) throws ICCException;

  int update() throws ICCException;

  int create() throws ICCException;

  int remove() throws ICCException;

  /**
   * Unlike the other toXML methods in these types, this one also takes the ICompileContext in use.
   */
  void toXML(StringBuffer outBuffer, int aIndent, ICompileContext cc) throws ICCException;

  IRdProperty getPropertyBean();

  /**
   * Both a parent key and a parent id have their own getter and setter. For type and property
   * type, both have setters, but only getPropertyType is declared here.
   */
  Long getParentKey();

  Long getParentId();

  Long getPropertyType();

  String getDefaultValue();

  String getRelativePath() throws ICCException;

  ArrayList getPropValues() throws ICCException;

  boolean okToDelete() throws ICCException;

  /**
   * doesPropertyExist and doesConflictingPropertyExist take the same kind of raw list and both
   * return a boolean.
   */
  boolean doesPropertyExist(ArrayList properties) throws ICCException;

  boolean doesConflictingPropertyExist(ArrayList properties) throws ICCException;

  int delete() throws ICCException;

  void setId(Long id) throws ICCException;

  void setPropertyBean(IAccProperty bean);

  void setLocaleName(String lang) throws ICCException;

  void setParentKey(Long parentKey) throws ICCException;

  void setLocalizable(Boolean localizable) throws ICCException;

  void setName(String name) throws ICCException;

  void setType(Long type) throws ICCException;

  void setParentId(Long parentId) throws ICCException;

  void setPropertyType(Long type) throws ICCException;

  void setDefaultValue(String value) throws ICCException;

  void setLocalizedDefaultValue(String LocalizedDefaultValue) throws ICCException;

  IBizProperty clone(Long parentId, ArrayList listsInScope) throws ICCException;
}
