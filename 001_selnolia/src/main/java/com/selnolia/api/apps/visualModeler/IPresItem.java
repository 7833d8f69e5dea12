package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;

/**
 * Read view of a model item (model, option class, option item or subassembly reference).
 */
public interface IPresItem {

  Long getId();

  Long getItemId();

  String getItemName();

  Long getItemType();

  Long getVersionId();

  String getSKU();

  Long getSubassemblyId();

  ArrayList getChildren() throws ICCException;

  ArrayList getPropVals() throws ICCException;

  ArrayList getItemRules(ArrayList itemRules);

  String getPath() throws ICCException;
}
