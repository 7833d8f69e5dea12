package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

/**
 * Read view of an item assigned to a model tab.
 */
public interface IPresModelTabItem {

  Long getItemId();

  String getName() throws ICCException;

  Long getSequenceNumber();
}
