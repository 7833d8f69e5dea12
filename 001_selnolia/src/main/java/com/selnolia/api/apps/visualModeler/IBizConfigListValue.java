/*
 * Holds one list value: its text and owning list key are set, then create stores it and returns an
 * int.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

/**
 * One value of a list definition.
 */
public interface IBizConfigListValue {

  String getValue();

  void setValue(String value) throws ICCException;

  void setListKey(Long listKey) throws ICCException;

  int create() throws ICCException;
}
