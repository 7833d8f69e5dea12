/*
 * Holds a grid sheet, which gets a name and a model key before create stores it. clone copies it
 * to another model, taking a HashMap and collecting conflicts in a Hashtable.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A grid sheet of a model.
 */
public interface IBizGridSheet {

  int create() throws ICCException;

  void setName(String value) throws ICCException;

  Long getId();

  void setModelKey(Long value) throws ICCException;

  /**
   * Returns the copy made for modelKey.
   */
  IBizGridSheet clone(Long modelKey, HashMap sahm, Hashtable conflicts) throws ICCException;
}
