package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

/**
 * Reads the location rules of the catalog.
 */
public interface IGetLocationRules {

  String getModelRepository() throws ICCException;

  String getExportsLocation() throws ICCException;

  String getImportsLocation() throws ICCException;
}
