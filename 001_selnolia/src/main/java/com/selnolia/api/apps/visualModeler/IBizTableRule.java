/*
 * Declares a constraint table of a model. It has a model key, a name, a description, start and end
 * dates, a message with a message type, and a disable flag, filled by the setters or from a
 * TableRuleBean. It can be created and upgraded, cloned to another model with a map and a
 * conflicts table, and asked whether a name path exists.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.TableRuleBean;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * A constraint table of a model.
 */
public interface IBizTableRule {

  int create() throws ICCException;

  void setTableRuleBean(TableRuleBean trb);

  Long getId();

  void setModelKey(Long value) throws ICCException;

  void setName(String value) throws ICCException;

  void setDescription(String value) throws ICCException;

  void setStartDate(Timestamp value) throws ICCException;

  void setEndDate(Timestamp value) throws ICCException;

  void setMessage(String value) throws ICCException;

  void setMessageType(Long value) throws ICCException;

  void setDisableFlg(String value) throws ICCException;

  /**
   * sahm is a raw HashMap passed with the target model key. IBizTableRuleList.clone passes a
   * HashMap named itemIdMap in the same position.
   */
  IBizTableRule clone(Long modelKey, HashMap sahm, Hashtable conflicts) throws ICCException;

  void upgrade() throws ICCException;

  /**
   * Returns a boolean and also takes a StringBuffer, outPath, that the caller supplies.
   */
  boolean pathExists(String namePath, Long itemId, Long modelKey, StringBuffer outPath) throws ICCException;
}
