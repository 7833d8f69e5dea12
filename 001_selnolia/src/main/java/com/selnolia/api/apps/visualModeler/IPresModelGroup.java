package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

/**
 * Read view of a model group.
 */
public interface IPresModelGroup {

  Long getId();

  IPresProperty findProperty(String propName, String propType) throws ICCException;
}
