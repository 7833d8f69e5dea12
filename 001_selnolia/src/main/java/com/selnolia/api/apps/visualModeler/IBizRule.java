/*
 * Declares a stored rule on top of IPresRule. It has a rule key and parent key, a trigger, a name,
 * description and comments, a classification name, a default priority, a disable flag and firing
 * phases. Its condition starts from a root fragment, which is set as an IBizRuleFragment. Its
 * actions are IPresRuleAction objects read as one list or by kind. removeFragments and
 * removeActions are declared apart from remove, and clone returns a copy under a new parent.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IAccConfigRule;

import java.util.ArrayList;

/**
 * A rule kept in the database.
 */
public interface IBizRule extends IPresRule {

  void setConfigRuleBean(IAccConfigRule bean);

  int create() throws ICCException;

  int update() throws ICCException;

  int remove() throws ICCException;

  void removeFragments() throws ICCException;

  void removeActions() throws ICCException;

  Long getId();

  Long getRuleKey();

  Long getParentKey();

  void setParentKey(Long id) throws ICCException;

  Long getTrigger();

  void setTrigger(Long trigger) throws ICCException;

  void setName(String name) throws ICCException;

  String getDescription();

  void setDescription(String descr) throws ICCException;

  String getComments();

  void setComments(String comments) throws ICCException;

  /**
   * Both condition getters declare ICCException. The setter takes the IBiz fragment type, while
   * getRootFragment returns IPresRuleFragment.
   */
  String getFragmentString() throws ICCException;

  IPresRuleFragment getRootFragment() throws ICCException;

  void setRootFragment(IBizRuleFragment newRootFragment) throws ICCException;

  String getRelativePath() throws ICCException;

  /**
   * Actions come as a full list and as message and assignment lists, while the expansion action is
   * a single IPresRuleAction.
   */
  ArrayList getActions() throws ICCException;

  ArrayList getMessageActions() throws ICCException;

  IPresRuleAction getExpansionAction() throws ICCException;

  ArrayList getAssignmentActions() throws ICCException;

  void toXML(StringBuffer outBuffer, int aIndent) throws ICCException;

  /**
   * usesProperty and updatePropertyName work on property names as Strings, not on property
   * objects.
   */
  boolean usesProperty(String propName) throws ICCException;

  void updatePropertyName(String oldName, String newName) throws ICCException;

  IBizRule clone(Long parentId) throws ICCException;

  boolean doesRuleExist(ArrayList rules) throws ICCException;

  void generateKeys() throws ICCException;

  String getRuleClassificationName();

  void setRuleClassificationName(String name) throws ICCException;

  /**
   * No getter for the default priority is declared here, while IBizItemRule declares both
   * setRulePriority and getRulePriority.
   */
  void setDefaultPriority(Long priority) throws ICCException;

  String getDisableFlg();

  void setDisableFlg(String flg) throws ICCException;

  /**
   * Firing phases are read as two raw lists and a String, but are set only through the String
   * given to setAssignedFiringPhases, which declares no ICCException.
   */
  ArrayList getFiringPhases();

  ArrayList getAssignedFiringPhases();

  void setAssignedFiringPhases(String assignedPhases);

  String getFiringPhasesString();
}
