package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

/**
 * Read view of a model or subassembly.
 */
public interface IPresModel {

  Long getId();

  Long getParentId();

  IPresItem getRootItem() throws ICCException;
}
