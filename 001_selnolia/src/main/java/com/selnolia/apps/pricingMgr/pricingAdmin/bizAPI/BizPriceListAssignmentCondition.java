/*
 * Builds and writes the condition tree of an assignment rule. restoreTree reads every condition
 * row of a rule sorted by key, links each node to the node its ParentId names, and takes the first
 * node with no parent as the root. Children live only in memory; update persists a single node,
 * and remove deletes a subtree, children before their parent. toXML writes a node and its subtree
 * as boolop and fragment elements of the rule file, and toString gives a short text form.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignmentCondition;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.IDataPriceListAssignmentConditions;
import com.selnolia.bean.simple.PriceListAssignmentConditionsBean;
import com.selnolia.bean.simple.PriceListAssignmentConditionsListBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A node of the condition tree of a price list assignment rule, stored as a
 * PriceListAssignmentConditions row. The children are kept in memory; the tree of a rule is read
 * with restoreTree.
 */
public class BizPriceListAssignmentCondition implements IBizPriceListAssignmentCondition, Serializable {

  private static final Logger LOG = LogManager.getLogger(BizPriceListAssignmentCondition.class);

  private PriceListAssignmentConditionsBean bean;

  /**
   * Filled only by restoreTree or by callers adding to the list that getChildren returns; ParentId
   * in the row is not set from it.
   */
  private ArrayList children = new ArrayList();

  /**
   * True for nodes read from the store or persisted by update; remove erases a row only then.
   */
  private boolean stored = false;

  public BizPriceListAssignmentCondition() throws ICCException {
    bean = new PriceListAssignmentConditionsBean();
  }

  public BizPriceListAssignmentCondition(PriceListAssignmentConditionsBean bean) {
    this.bean = bean;
    this.stored = true;
  }

  /**
   * Reads the condition tree of an assignment rule.
   *
   * @param conditions filled with every node of the tree, root first
   * @return the root (the node whose parent is -1), null when the rule has no conditions
   */
  public static BizPriceListAssignmentCondition restoreTree(Long assignmentKey, ArrayList conditions) throws ICCException {
    PriceListAssignmentConditionsListBean list = new PriceListAssignmentConditionsListBean();
    DataContext dc = new DataContext();
    dc.setNumPerPage(-1);
    dc.setMaxResults(-1);
    dc.disableAccessCheck();
    // Rows come sorted by PLAConditionKey, so siblings are added to their parent in key order, and
    // the root candidate seen first is the one that wins.
    list.addSort("PLAConditionKey", true);
    list.restore(dc, QueryHelper.newWhereClause("PLAssignmentId", DsQueryOperators.EQUALS, assignmentKey));
    // Every node is keyed before any linking, so a parent is found whatever its place in the sort
    // order.
    HashMap byKey = new HashMap();
    ArrayList all = new ArrayList();
    for (Iterator it = list.getIterator(); it.hasNext();) {
      BizPriceListAssignmentCondition node = new BizPriceListAssignmentCondition((PriceListAssignmentConditionsBean) it.next());
      byKey.put(node.getPLAConditionKey(), node);
      all.add(node);
    }
    BizPriceListAssignmentCondition root = null;
    for (int i = 0; i < all.size(); i++) {
      BizPriceListAssignmentCondition node = (BizPriceListAssignmentCondition) all.get(i);
      BizPriceListAssignmentCondition parent = (BizPriceListAssignmentCondition) byKey.get(node.getParentId());
      // A node whose ParentId names no node read here, or names the node itself, is a root
      // candidate; only the first one becomes the root and later ones are logged and left out.
      // Rows 10 (parent -1), 11 (parent 10) and 12 (parent 99) give root 10 with child 11, and 12
      // is only logged.
      if (parent != null && parent != node) {
        parent.children.add(node);
      } else if (root == null) {
        root = node;
      } else {
        LOG.warn("assignment rule " + assignmentKey + ": condition " + node.getPLAConditionKey() + " has no parent");
      }
    }
    // collect walks down from the root, so the list holds only nodes reachable from it, in
    // preorder; logged orphans are not in it.
    if (conditions != null && root != null) {
      root.collect(conditions);
    }
    return root;
  }

  private void collect(ArrayList conditions) {
    conditions.add(this);
    for (int i = 0; i < children.size(); i++) {
      ((BizPriceListAssignmentCondition) children.get(i)).collect(conditions);
    }
  }

  public Long getPLAConditionKey() {
    return bean.getPLAConditionKey();
  }

  public Long getPLAssignmentId() {
    return bean.getPLAssignmentId();
  }

  public void setPLAssignmentId(Long assignmentKey) throws ICCException {
    bean.setPLAssignmentId(assignmentKey);
  }

  public Long getParentId() {
    return bean.getParentId();
  }

  public void setParentId(Long parentKey) throws ICCException {
    bean.setParentId(parentKey);
  }

  public Long getConditionType() {
    return bean.getConditionType();
  }

  public void setConditionType(Long conditionType) throws ICCException {
    bean.setConditionType(conditionType);
  }

  public Long getBooleanOperator() {
    return bean.getBooleanOperator();
  }

  public void setBooleanOperator(Long booleanOperator) throws ICCException {
    bean.setBooleanOperator(booleanOperator);
  }

  public String getFunction1() {
    return bean.getFunction1();
  }

  public void setFunction1(String function1) throws ICCException {
    bean.setFunction1(function1);
  }

  public String getProperty1() {
    return bean.getProperty1();
  }

  public void setProperty1(String property1) throws ICCException {
    bean.setProperty1(property1);
  }

  public Long getOperator() {
    return bean.getOperator();
  }

  public void setOperator(Long operator) throws ICCException {
    bean.setOperator(operator);
  }

  public String getFunction2() {
    return bean.getFunction2();
  }

  public void setFunction2(String function2) throws ICCException {
    bean.setFunction2(function2);
  }

  public String getProperty2() {
    return bean.getProperty2();
  }

  public void setProperty2(String property2) throws ICCException {
    bean.setProperty2(property2);
  }

  public Long getNullAction() {
    return bean.getNullAction();
  }

  public void setNullAction(Long nullAction) throws ICCException {
    bean.setNullAction(nullAction);
  }

  public ArrayList getChildren() {
    return children;
  }

  public int getChildrenSize() {
    return children.size();
  }

  public IDataPriceListAssignmentConditions getRuleCondition() {
    return bean;
  }

  public void generateKeys() throws ICCException {
    bean.generateKeys();
  }

  public void update() throws ICCException {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    bean.persist(dc);
    stored = true;
  }

  public void remove() throws ICCException {
    // The subtree is removed depth first, each child before its parent and the last child first.
    for (int i = children.size() - 1; i >= 0; i--) {
      ((BizPriceListAssignmentCondition) children.get(i)).remove();
    }
    // Clearing after the recursion leaves the node without children in memory, even when it was
    // never stored.
    children.clear();
    if (stored) {
      bean.erase();
      bean.persist();
      stored = false;
    }
  }

  /** Boolean operators by code: and, or, and not, or not. */
  private static final String[] BOOLEAN_OPERATORS = { "and", "or", "andnot", "ornot" };

  /**
   * The node as the rule file holds it: a boolop with its children, or a fragment (negated when
   * its boolean operator is 4, NOT).
   */
  void toXML(StringBuffer out, String indent) {
    Long type = getConditionType();
    // A group writes the name for its boolean operator code, with null read as 0 ("and"); code 1
    // gives boolop="or", and each child is indented one space more.
    if (type != null && type.longValue() == 0L) {
      int op = getBooleanOperator() == null ? 0 : getBooleanOperator().intValue();
      out.append(indent).append("<boolop boolop=\"").append(BOOLEAN_OPERATORS[op]).append("\">\n");
      for (int i = 0; i < children.size(); i++) {
        ((BizPriceListAssignmentCondition) children.get(i)).toXML(out, indent + " ");
      }
      out.append(indent).append("</boolop>\n");
      return;
    }
    // Each attribute is escaped; op is the text of the relational code, so code 6 is written as
    // "in", and nullaction is written as its number.
    out.append(indent).append("<fragment func1=\"").append(XMLUtils.escapeXML(getFunction1(), true))
        .append("\" prop1=\"").append(XMLUtils.escapeXML(getProperty1(), true))
        .append("\" op=\"").append(XMLUtils.escapeXML(BizPriceListAssignment.RELATIONAL_OPERATORS[getOperator().intValue()], true))
        .append("\" func2=\"").append(XMLUtils.escapeXML(getFunction2(), true))
        .append("\" prop2=\"").append(XMLUtils.escapeXML(getProperty2(), true))
        .append("\" nullaction=\"").append(getNullAction()).append("\"");
    // Only code 4 adds not="true"; with any other code the fragment is written without negation.
    if (getBooleanOperator() != null && getBooleanOperator().intValue() == 4) {
      out.append(" not=\"true\"");
    }
    out.append("/>\n");
  }

  public String toString() {
    Long type = getConditionType();
    if (type != null && type.longValue() == 0L) {
      // The children print through the list's toString, which calls each child's toString, for
      // example "boolop 1 [f(p) op0 g(q), ...]".
      return "boolop " + getBooleanOperator() + " " + children;
    }
    return getFunction1() + "(" + getProperty1() + ") op" + getOperator() + " " + getFunction2() + "(" + getProperty2() + ")";
  }
}
