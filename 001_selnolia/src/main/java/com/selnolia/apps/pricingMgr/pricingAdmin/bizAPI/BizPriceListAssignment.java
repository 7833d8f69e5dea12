/*
 * Wraps a PriceListAssignment bean together with a condition tree read on first use. The stored
 * flag records whether the bean has a row; loadConditions reads the tree only for a stored rule
 * with a key and fills the flat conditions list root first. setRootCondition and getConditions
 * rebuild that flat list from the in-memory root, getConditionString renders the tree as infix
 * text, and toXML writes the rule element of the rule file. remove deletes the condition tree
 * before the rule row.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignmentCondition;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPresPriceListAssignmentCondition;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.IDataPriceListAssignment;
import com.selnolia.bean.simple.IRdPriceListAssignment;
import com.selnolia.bean.simple.PriceListAssignmentBean;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * An assignment rule of a price list, stored as a PriceListAssignment row, with its condition
 * tree (PriceListAssignmentConditions rows) read on first use.
 */
public class BizPriceListAssignment implements IBizPriceListAssignment, Serializable {

  /** Texts of the relational operators by code (ConditionDetailController.RULEFRAG_OP). */
  static final String[] RELATIONAL_OPERATORS = { "=", ">", "<", ">=", "<=", "!=", "in", "not in", "contains" };

  /**
   * The row that every getter and setter reads or writes through.
   */
  private IDataPriceListAssignment bean;

  /**
   * True once the rule has a row: read by key or from a row, given by setPriceListAssignmentBean,
   * or persisted by update. It gates reading conditions and erasing in remove.
   */
  private boolean stored = false;

  private BizPriceListAssignmentCondition root = null;

  /**
   * Null means the tree has not been loaded yet; loadConditions uses that as its marker.
   */
  private ArrayList conditions = null;

  /** A new rule. */
  public BizPriceListAssignment() throws ICCException {
    bean = new PriceListAssignmentBean();
  }

  /** The stored rule with the key. */
  public BizPriceListAssignment(Long plaKey) throws ICCException {
    PriceListAssignmentBean restored = new PriceListAssignmentBean();
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    restored.restore(dc, QueryHelper.newWhereClause("PLAKey", DsQueryOperators.EQUALS, plaKey));
    bean = restored;
    stored = true;
  }

  /** The rule of a row read from the store. */
  public BizPriceListAssignment(IRdPriceListAssignment row) {
    // The cast needs the row to be an IDataPriceListAssignment, because the setters write through
    // it.
    bean = (IDataPriceListAssignment) row;
    stored = true;
  }

  public Long getPLAKey() {
    return bean.getPLAKey();
  }

  public void setPriceListKey(Long priceListKey) throws ICCException {
    bean.setPriceListKey(priceListKey);
  }

  public String getName() {
    return bean.getName();
  }

  public void setName(String name) throws ICCException {
    bean.setName(name);
  }

  public String getDescription() {
    return bean.getDescription();
  }

  public void setDescription(String description) throws ICCException {
    bean.setDescription(description);
  }

  public String getComments() {
    return bean.getComments();
  }

  public void setComments(String comments) throws ICCException {
    bean.setComments(comments);
  }

  public Long getTrigger() {
    return bean.getTrigger();
  }

  public void setTrigger(Long trigger) throws ICCException {
    bean.setTrigger(trigger);
  }

  public Timestamp getStartDate() {
    return bean.getStartDate();
  }

  public void setStartDate(Timestamp startDate) throws ICCException {
    bean.setStartDate(startDate);
  }

  public Timestamp getEndDate() {
    return bean.getEndDate();
  }

  public void setEndDate(Timestamp endDate) throws ICCException {
    bean.setEndDate(endDate);
  }

  /** 1 enabled, 2 disabled. */
  public void setStatus(Long status) throws ICCException {
    bean.setPrStatus(status);
  }

  public void setCreatedBy(Long userKey) throws ICCException {
    bean.setCreatedBy(userKey);
  }

  public void setCreationDate(Timestamp date) throws ICCException {
    bean.setCreateDate(date);
  }

  public void setUpdatedBy(Long userKey) throws ICCException {
    bean.setUpdatedBy(userKey);
  }

  public void setUpdateDate(Timestamp date) throws ICCException {
    bean.setUpdateDate(date);
  }

  public IDataPriceListAssignment getPriceListAssignmentBean() {
    return bean;
  }

  public void setPriceListAssignmentBean(IDataPriceListAssignment bean) throws ICCException {
    this.bean = bean;
    this.stored = true;
    // Clearing root and conditions makes the next tree access read the conditions of the new
    // bean's key.
    this.root = null;
    this.conditions = null;
  }

  private void loadConditions() throws ICCException {
    // Once conditions is non-null, later calls read nothing more, even when no tree was found.
    if (conditions == null) {
      conditions = new ArrayList();
      // A new or unsaved rule has no condition rows, so root stays null.
      if (getPLAKey() != null && stored) {
        root = BizPriceListAssignmentCondition.restoreTree(getPLAKey(), conditions);
      }
    }
  }

  public IPresPriceListAssignmentCondition getRootCondition() throws ICCException {
    loadConditions();
    return root;
  }

  public void setRootCondition(IBizPriceListAssignmentCondition rootCondition) throws ICCException {
    loadConditions();
    // The cast needs a BizPriceListAssignmentCondition; the flat list is then rebuilt from the new
    // root, or left empty when the root is null.
    root = (BizPriceListAssignmentCondition) rootCondition;
    conditions = new ArrayList();
    if (root != null) {
      addAll(root, conditions);
    }
  }

  /**
   * Depth-first preorder: a node, then each child's subtree in order. For root A with children B
   * (whose child is D) and C, the list is A, B, D, C.
   */
  private static void addAll(IPresPriceListAssignmentCondition node, ArrayList list) {
    list.add(node);
    ArrayList children = node.getChildren();
    for (int i = 0; i < children.size(); i++) {
      addAll((IPresPriceListAssignmentCondition) children.get(i), list);
    }
  }

  public ArrayList getConditions() throws ICCException {
    loadConditions();
    if (root != null) {
      // children may have been added to or removed from the tree since it was read
      conditions = new ArrayList();
      addAll(root, conditions);
    }
    return conditions;
  }

  public String getConditionString() throws ICCException {
    IPresPriceListAssignmentCondition rootCondition = getRootCondition();
    if (rootCondition == null) {
      return "";
    }
    return toInfix(rootCondition);
  }

  private static String toInfix(IPresPriceListAssignmentCondition node) {
    Long type = node.getConditionType();
    ArrayList children = node.getChildren();
    // Type 0 is a group joined by its boolean operator; null counts as 0. With fragments x and y,
    // code 0 gives "(x and y)", 1 gives "(x or y)", 2 gives "not (x and y)" and 3 gives "not (x or
    // y)".
    if (type != null && type.longValue() == 0L) {
      int op = (node.getBooleanOperator() == null) ? 0 : node.getBooleanOperator().intValue();
      boolean negate = op == 2 || op == 3;
      String joiner = " " + ((op == 1 || op == 3) ? "or" : "and") + " ";
      StringBuffer buf = new StringBuffer(negate ? "not (" : "(");
      for (int i = 0; i < children.size(); i++) {
        if (i > 0) {
          buf.append(joiner);
        }
        buf.append(toInfix((IPresPriceListAssignmentCondition) children.get(i)));
      }
      return buf.append(")").toString();
    }
    int rel = (node.getOperator() == null) ? 0 : node.getOperator().intValue();
    // A code outside the table is printed as its number, so code 12 gives "12"; code 0 gives "="
    // and a null operator also gives "=".
    String relText = (rel >= 0 && rel < RELATIONAL_OPERATORS.length) ? RELATIONAL_OPERATORS[rel] : String.valueOf(rel);
    // For function1 f, property1 p, operator 0, function2 g and property2 q this gives "f(p) =
    // g(q)"; null parts print as "null".
    String text = node.getFunction1() + "(" + node.getProperty1() + ") " + relText + " " + node.getFunction2() + "("
        + node.getProperty2() + ")";
    Long not = node.getBooleanOperator();
    // Boolean operator 4 on a fragment negates it, giving "not f(p) = g(q)".
    return (not != null && not.intValue() == 4) ? "not " + text : text;
  }

  /**
   * The rule as the rule file of its price list holds it (PriceListRuleMaker reads it): its dates,
   * its trigger, its condition tree and the action that makes the price list available.
   */
  public void toXML(StringBuffer out) throws ICCException {
    Long trigger = getTrigger();
    // The name is escaped for an attribute, missing dates are written as empty strings, and
    // trigger is true only for trigger code 1, false for null or any other code.
    out.append(" <rule name=\"").append(XMLUtils.escapeXML(getName(), true)).append("\" begindate=\"")
        .append(dateText(getStartDate())).append("\" enddate=\"").append(dateText(getEndDate()))
        .append("\" trigger=\"").append(trigger != null && trigger.longValue() == 1L).append("\">\n");
    // getRootCondition loads the tree when needed, so the root field is set before it is used; the
    // tree is indented one space deeper than the rule.
    if (getRootCondition() != null) {
      root.toXML(out, "  ");
    }
    // The price list key is written unescaped; a null key is written as "null".
    out.append("  <action><pricelistassignmentaction pricelistkey=\"").append(bean.getPriceListKey())
        .append("\"/></action>\n </rule>\n");
  }

  private static String dateText(Timestamp ts) {
    return ts == null ? "" : ProdMgrUtils.formatTS(ts);
  }

  public void generateKeys() throws ICCException {
    bean.generateKeys();
  }

  public void create() throws ICCException {
    // create adds nothing to update: both persist the bean and set stored.
    update();
  }

  public void update() throws ICCException {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    bean.persist(dc);
    stored = true;
  }

  public void remove() throws ICCException {
    // Loading first puts the stored tree in memory, so its rows are removed together with the
    // rule.
    loadConditions();
    if (root != null) {
      root.remove();
      root = null;
    }
    conditions = new ArrayList();
    // An unsaved rule has no row to erase; resetting stored means a second remove leaves the store
    // alone.
    if (stored) {
      bean.erase();
      bean.persist();
      stored = false;
    }
  }
}
