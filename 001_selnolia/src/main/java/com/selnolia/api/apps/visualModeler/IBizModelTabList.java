package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The tabs of a model, in sequence order.
 */
public interface IBizModelTabList {

  ArrayList getModelTabList();

  int getModelTabCount();

  void clone(Long modelKey, Hashtable conflicts) throws ICCException;
}
