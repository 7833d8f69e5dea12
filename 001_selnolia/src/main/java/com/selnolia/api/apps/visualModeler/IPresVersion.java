/*
 * Identifies a model version by its key, model and version number; only the model name, root item
 * and item list can fail with ICCException.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;

/**
 * Read view of a model version.
 */
public interface IPresVersion {

  Long getId();

  Long getModelID();

  Long getVersionNo();

  String getModelName() throws ICCException;

  IPresItem getRootItem() throws ICCException;

  ArrayList getItems() throws ICCException;
}
