package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

/**
 * A generated rule: a condition with the actions it runs.
 */
public interface ICondition {

  void toXML(StringBuffer outBuffer, int aIndent) throws ICCException;
}
