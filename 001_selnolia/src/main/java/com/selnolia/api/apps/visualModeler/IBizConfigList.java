/*
 * Extends the list presentation with persistence. Name, description, parent and values are set,
 * then create, update, remove or delete writes the change and returns an int. clone copies the
 * list under a new parent id, and toXML appends it to a buffer at an indent.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccConfigList;

import java.util.ArrayList;

/**
 * A list definition with its values, kept in the database.
 */
public interface IBizConfigList extends IPresConfigList {

  void setListBean(IAccConfigList bean);

  void setName(String name) throws ICCException;

  void setDescription(String description) throws ICCException;

  void setParentKey(Long parentKey) throws ICCException;

  void setValues(ArrayList values);

  void removeListVals() throws ICCException;

  ArrayList getListUsage() throws ICCException;

  IPresConfigList getListWithMatchingName(Long scopeId) throws ICCException;

  /**
   * Takes a list of lists and returns a boolean about whether this list is among them.
   */
  boolean doesListExist(ArrayList lists);

  /**
   * Returns the copy made under parentId.
   */
  IBizConfigList clone(Long parentId) throws ICCException;

  int create() throws ICCException;

  int update() throws ICCException;

  int remove() throws ICCException;

  int delete() throws ICCException;

  void toXML(StringBuffer outBuffer, int aIndent) throws ICCException;
}
