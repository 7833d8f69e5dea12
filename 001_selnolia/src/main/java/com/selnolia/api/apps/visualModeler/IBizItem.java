/*
 * Declares a model item with persistence and tree navigation: load, create, update, remove and
 * delete return int results. Getters and setters cover the item, its product data, dates, ratio
 * and sequence number, and finders resolve children, paths and names, with subassemblies resolved
 * into the tree. clone, canCopy and findConflicts copy items between models and collect clashes in
 * a Hashtable. Most methods throw ICCException; a few accessors such as getItemDescription,
 * getItemBean, setItemBean and getGeneratedFlag declare none.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccItems;
import com.selnolia.bean.simple.IRdItems;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * A model item kept in the database.
 */
public interface IBizItem extends IPresItem {

  /**
   * Returns an int, not the item.
   */
  int load(Long id) throws ICCException;

  int update() throws ICCException;

  int create() throws ICCException;

  int remove() throws ICCException;

  /**
   * Unlike IBizConfigList.toXML, also takes a compile context besides the buffer and indent.
   */
  void toXML(StringBuffer outBuffer, int aIndent, ICompileContext cc) throws ICCException;

  String getItemDescription();

  Long getParentId();

  BigDecimal getItemRatio();

  Timestamp getStartDate();

  Timestamp getEndDate();

  Long getSequenceNumber() throws ICCException;

  String getProductName() throws ICCException;

  String getProductDescription() throws ICCException;

  Long getRootModelKey() throws ICCException;

  IPresItem getRootModelItem() throws ICCException;

  /**
   * Returns the read-only bean type, while setItemBean takes the writable IAccItems.
   */
  IRdItems getItemBean();

  /**
   * Of the two overloads, only this one takes an id path.
   */
  ArrayList resolveAndGetChildOIsOCsAndMSAs(String idPath) throws ICCException;

  ArrayList resolveAndGetChildOIsOCsAndMSAs() throws ICCException;

  ArrayList getChildOptionItems() throws ICCException;

  IPresItem findChildOptionItemByName(String name) throws ICCException;

  ArrayList getPropVals(boolean bIgnoreUIProps) throws ICCException;

  IPresPropValue getPropValue(String propertyName) throws ICCException;

  ArrayList getItemRules() throws ICCException;

  ArrayList getUnattachedProperties(boolean hideUIProperties) throws ICCException;

  ArrayList getPropertiesInScope(boolean bIgnoreUIProps) throws ICCException;

  ArrayList getPropertiesInScope() throws ICCException;

  ArrayList getRulesInScope() throws ICCException;

  ArrayList getListsInScope() throws ICCException;

  IPresModel getModel() throws ICCException;

  IPresItem getSAItemFromSARefItem(IPresItem SARefItem) throws ICCException;

  ArrayList getConstraintTables() throws ICCException;

  String getSubassemblyPath() throws ICCException;

  IPresItem findItemByPath(String path) throws ICCException;

  IPresItem findChildItemByName(String name) throws ICCException;

  IPresItem findItemByName(String name) throws ICCException;

  /**
   * The int type narrows the name search beyond the one-argument overload.
   */
  IPresItem findItemByName(String name, int type) throws ICCException;

  String getRelativePath() throws ICCException;

  String getMGPath() throws ICCException;

  String getDisplayPath(String idPath) throws ICCException;

  int delete() throws ICCException;

  void setLocaleName(String lang) throws ICCException;

  void setItemName(String name) throws ICCException;

  void setItemDescription(String desc) throws ICCException;

  void setItemType(Long type) throws ICCException;

  void setParentId(Long parentID) throws ICCException;

  void setVersionId(Long verId) throws ICCException;

  void setItemRatio(BigDecimal itemRatio) throws ICCException;

  void setStartDate(Timestamp date) throws ICCException;

  void setEndDate(Timestamp date) throws ICCException;

  void setSequenceNumber(Long seqNo) throws ICCException;

  void setSKU(String SKU) throws ICCException;

  /**
   * Unlike most setters here, declares no exception.
   */
  void setItemBean(IAccItems itemBean);

  void setSubassemblyId(Long subassemblyId) throws ICCException;

  /**
   * Writes into a StringBuffer at an indent, as toXML does, with a number and a priority.
   */
  void emitCheckpointRule(StringBuffer outBuffer, int aIndent, int num, int priority) throws ICCException;

  /**
   * Fills the given Hashtable with the tree found below parentId.
   */
  void buildModelTreeByResolvingSubassemblies(Hashtable modelTree, Long parentId) throws ICCException;

  void buildOCsChildrenByResolvingOCSAsAndOISAs(Hashtable ocChildren, Long parentId) throws ICCException;

  void setFullIdPath(String idPath);

  /**
   * Copies the structure under parentId, recording conflicts in the Hashtable.
   */
  void cloneModelStructure(Long parentId, Hashtable conflicts) throws ICCException;

  /**
   * Returns a primitive long, the same type as clone's seqNumber parameter.
   */
  long getMaxSeqNumberOfChildren() throws ICCException;

  void setGeneratedFlag(String flag) throws ICCException;

  String getGeneratedFlag();

  ArrayList getItemsPerModel() throws ICCException;

  ArrayList getAllItemRulePerModel() throws ICCException;

  void setProductDescription(String desc) throws ICCException;

  void setProductName(String name) throws ICCException;

  void setProductUOM(String uom) throws ICCException;

  String getProductUOM() throws ICCException;

  /**
   * Takes the item whose subassemblies are resolved and the parent key they hang under, and fills
   * modelTree.
   */
  void resolveSubassemblies(Hashtable modelTree, IBizItem item, Long parentKey) throws ICCException;

  IBizItem getItemWithMatchingPath(String itemPath) throws ICCException;

  /**
   * There are three clone overloads. This one takes an explicit sequence number and the
   * destination's properties and rules in scope; the next takes a HashMap instead; the last takes
   * the HashMap and both scope lists. Each records conflicts in the Hashtable.
   */
  void clone(Long parentId, Long versionId, long seqNumber, Hashtable conflicts, ArrayList destPropertiesInScope, ArrayList destRulesInScope) throws ICCException;

  void clone(Long parentId, Long versionId, HashMap hm, Hashtable conflicts) throws ICCException;

  void clone(Long parentId, Long versionId, HashMap hm, Hashtable conflicts, ArrayList destPropertiesInScope, ArrayList destRulesInScope) throws ICCException;

  /**
   * Returns a boolean about whether srcItemId may be copied.
   */
  boolean canCopy(Long srcItemId) throws ICCException;

  /**
   * Checks the given properties, lists and rules against the destination model groups and models,
   * adding clashes to conflicts.
   */
  void findConflicts(IBizModelGroupsAndModels destMGM, ArrayList properties, ArrayList lists, ArrayList rules, Hashtable conflicts) throws ICCException;
}
