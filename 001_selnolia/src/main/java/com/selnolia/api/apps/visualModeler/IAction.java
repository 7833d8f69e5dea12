package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

/**
 * An action written into a generated rule.
 */
public interface IAction {

  void toXML(StringBuffer outBuffer, int aIndent) throws ICCException;
}
