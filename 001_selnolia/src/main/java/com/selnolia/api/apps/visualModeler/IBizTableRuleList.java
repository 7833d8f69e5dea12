package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * The constraint tables of a model.
 */
public interface IBizTableRuleList {

  void clone(Long modelKey, HashMap itemIdMap, Hashtable conflicts) throws ICCException;
}
