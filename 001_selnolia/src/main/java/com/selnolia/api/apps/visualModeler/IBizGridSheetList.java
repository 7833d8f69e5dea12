package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * The grid sheets of a model.
 */
public interface IBizGridSheetList {

  void clone(Long modelKey, HashMap itemIdMap, Hashtable conflicts) throws ICCException;
}
