/*
 * Exposes a list definition's id, name, description and parent key; only the relative path and the
 * raw value list can fail with ICCException.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;

/**
 * Read view of a list definition.
 */
public interface IPresConfigList {

  Long getId();

  String getName();

  String getDescription();

  Long getParentKey();

  String getRelativePath() throws ICCException;

  ArrayList getValues() throws ICCException;
}
