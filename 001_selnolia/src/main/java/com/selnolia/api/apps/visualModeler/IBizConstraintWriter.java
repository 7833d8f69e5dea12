package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

/**
 * Writes the constraint tables of a model for the configurator: the properties, lists, property
 * values and rules they need.
 */
public interface IBizConstraintWriter {

  void propertiesToXML(StringBuffer outBuffer, int aIndent) throws ICCException;

  void listsToXML(StringBuffer outBuffer, int aIndent) throws ICCException;

  void propValsToXML(StringBuffer outBuffer, int aIndent) throws ICCException;

  void rulesToXML(StringBuffer outBuffer, int aIndent) throws ICCException;
}
