/*
 * Declares a stored tab item on top of IPresModelTabItem, linking an item id to a model tab with a
 * sequence number. clone copies it into a destination IBizModelTab under a new item id.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdModelTabItems;

import java.util.Hashtable;

/**
 * An item assigned to a model tab.
 */
public interface IBizModelTabItem extends IPresModelTabItem {

  IRdModelTabItems getDataBean();

  void setItemId(Long itemId) throws ICCException;

  void setModelTabId(Long modelTabId) throws ICCException;

  void setSequenceNumber(Long sequenceNumber) throws ICCException;

  IBizModelTabItem clone(IBizModelTab destTab, Long destItemId, Hashtable conflicts) throws ICCException;
}
