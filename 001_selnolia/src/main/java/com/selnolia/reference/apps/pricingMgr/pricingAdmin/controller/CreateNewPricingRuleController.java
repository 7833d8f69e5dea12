/*
 * Handles the pricing-rule editor, which creates a price list assignment ("rule") or edits its
 * header fields and condition tree, depending on the request parameter op. execute passes each op
 * to a helper. Most helpers load the rule named by ruleId into m_curRule, store the posted name,
 * description, comments, trigger and dates into it, and then change one fragment of its tree. The
 * tree has operator nodes (type 0) that hold children, and leaf conditions (type 1).
 * findCachedFragment locates fragments by key, and getCurrentRule turns ANDNOT and ORNOT nodes
 * into plain AND and OR nodes with negated children before any edit. After the op runs, the price
 * list's rules file is rewritten if a rule is loaded, setRuleAttributes publishes the rule and its
 * root condition, and callJSP renders the page.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizCustomerProperty;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignmentCondition;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.ICustomerAttributes;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateNewPricingRuleController extends ForwardController {

  private static final Logger log = LogManager.getLogger(CreateNewPricingRuleController.class);

  public static final String RULE_ID = "RuleId";
  public static final String LIST_OF_RULES = "ListOfRules";
  public static final String RULE_NAME = "VM_RuleName";
  public static final String RULE_DESCR = "VM_RuleDescr";
  public static final String RULE_COMMENTS = "VM_RuleComments";
  public static final String RULE_TRIGGER = "VM_RuleTrigger";
  public static final String RULE_ROOTFRAGMENT = "VM_RuleFragment";
  public static final String VM_PROPS_IN_SCOPE = "VM_PropertiesInScope";
  public static final String VM_TABNAME = "VM_TabName";

  /**
   * Condition type of an operator node, which holds children. saveCondition stores leaves with
   * type 1, and findCachedFragment and the conversion methods recurse only into nodes of this
   * type.
   */
  public static final int RULEFRAG_TYPE_OP = 0;
  /**
   * ANDNOT and ORNOT are exactly 2 above AND and OR. convertConditions relies on this when it
   * subtracts 2 to turn them into plain operators: ORNOT 3 - 2 = 1, which is OR.
   */
  public static final int RULEFRAG_OP_ANDNOT = 2;
  public static final int RULEFRAG_OP_ORNOT = 3;
  public static final int RULEFRAG_OP_OR = 1;
  public static final int RULEFRAG_OP_AND = 0;
  /**
   * NOT is set only on leaf conditions and marks that leaf as negated. notChildConditions toggles
   * it between 4 and null.
   */
  public static final int RULEFRAG_OP_NOT = 4;

  /**
   * Values of the function1 and function2 parameters. saveCondition compares them
   * case-insensitively to choose which request field holds each side of a condition.
   */
  public static final String RULEFRAG_FUNC_LIST = "list";
  public static final String RULEFRAG_FUNC_LITERAL = "literal";

  /**
   * Indexed by the AND and OR codes: index 0 is and, index 1 is or.
   */
  public static final String[] RULEFRAG_OP_TEXT = { "and", "or" };
  public static final String[] RULEFRAG_NULLACTION = { "Rule is true", "Rule is false", "Fragment is true",
      "Fragment is false" };

  public CreateNewPricingRuleController() {
    m_curRule = null;
  }

  /**
   * A missing or unknown op runs no helper, so the page is rendered from m_curRule as it stands.
   * editRule and saveNewRuleandReturn also publish the customer property list that the condition
   * editor needs.
   */
  public void execute() throws ControllerException, ICCException, IOException {
    String op = request.getParameter("op");
    String sTabName = request.getParameter("tabName");

    if (op != null) {
      if (op.equals("newRule")) {
        createNewRule();

      } else if (op.equals("saveNewRule")) {
        // Both save ops validate first, so a blank name, a blank description or an unparsable date
        // stops the request with an ICCException before any rule object is created.
        validateAssignmentFields();
        saveNewRule();

      } else if (op.equals("saveNewRuleandReturn")) {
        validateAssignmentFields();
        saveAndEditNewRule();

      } else if (op.equals("cancel")) {
        cancelChanges();

      } else if (op.equals("editRule")) {
        // editRule only loads the rule and converts its tree in memory; it calls no update.
        getCurrentRule();
        request.setAttribute("IPresPriceListAssignment", m_curRule);
        ICustomerAttributes custAttr = (ICustomerAttributes) OMWrapper.getObject(ICustomerAttributes.class);
        request.setAttribute("CustomerProperties", custAttr.getCustomerPropertyList());

      } else if (op.equals("saveCondition")) {
        saveCondition();
        request.setAttribute("IPresPriceListAssignment", m_curRule);

      } else if (op.equals("newOperator")) {
        createNewOperator();
        request.setAttribute("IPresPriceListAssignment", m_curRule);

      } else if (op.equals("deleteCondition")) {
        deleteCondition();
        request.setAttribute("IPresPriceListAssignment", m_curRule);

      } else if (op.equals("changeOperator")) {
        changeOperator();
        request.setAttribute("IPresPriceListAssignment", m_curRule);

      } else if (op.equals("update")) {
        // The update op stores the posted header fields into the loaded rule and leaves its
        // conditions as they are.
        m_curRule = getCurrentRule();
        updateRule();
        request.setAttribute("IPresPriceListAssignment", m_curRule);
      }
    }
    // Runs after the dispatch, so the rules file reflects what the op just stored. It is skipped
    // when no rule was loaded or created.
    if (m_curRule != null) {
      // the price list's rule file, which the pricing engine compiles, follows its stored rules
      ((IPriceList) OMWrapper.getObject(IPriceList.class)).writeRulesFile(m_curRule.getPriceListAssignmentBean().getPriceListKey());
    }
    // Must follow the dispatch because it reads m_curRule, and it may create and store a root
    // condition for a rule that has none.
    setRuleAttributes();
    callJSP();
  }

  /**
   * Checks only presence and number format. It does not check ranges or whether expiration follows
   * the effective date. The parsed values are discarded because saveNewRule parses the fields
   * again.
   */
  private void validateAssignmentFields() throws ICCException {
    int month, day, year;

    // check for NAME field not null
    String name = request.getParameter("NewName");
    if (name == null || name.trim().length() <= 0)
      throw new ICCException("Name field is a required field! Please enter name of the rule");

    // check for DESCRIPTION field not null
    String descr = request.getParameter("NewDescription");
    if (descr == null || descr.trim().length() <= 0)
      throw new ICCException("Description field is a required field! Please enter Description of the rule");

    // only checks that the date fields parse as numbers
    try {
      // check Effective dates:
      month = new Integer(request.getParameter("EffectiveMonth")).intValue();
      day = new Integer(request.getParameter("EffectiveDate")).intValue();
      year = new Integer(request.getParameter("EffectiveYear")).intValue();

      // check Expiration dates:
      month = new Integer(request.getParameter("ExpirationMonth")).intValue();
      day = new Integer(request.getParameter("ExpirationDate")).intValue();
      year = new Integer(request.getParameter("ExpirationYear")).intValue();
    } catch (Exception e) {
      // A missing field reaches new Integer(null), which throws NumberFormatException. In every
      // case the original message is carried into the ICCException.
      throw new ICCException(e.getMessage(), e);
    }
  }

  /**
   * Saves the posted header fields first. It then sets the boolean operator of the fragment keyed
   * by fragmentId to the opId code and stores that fragment alone. A fragmentId that matches
   * nothing leaves the tree unchanged.
   */
  private void changeOperator() throws ICCException {
    m_curRule = getCurrentRule();
    updateRule();
    String theFragmentId = request.getParameter("fragmentId");
    String theOp = request.getParameter("opId");

    Long pId = null;
    Long op = null;
    if (theFragmentId != null) {
      try {
        pId = new Long(theFragmentId);
      } catch (NumberFormatException e) {
        throw new ICCException("fragmentId NumberFormatException");
      }
      // opId is parsed only when fragmentId is present. A missing opId also fails here, because
      // new Long(null) throws NumberFormatException.
      try {
        op = new Long(theOp);
      } catch (NumberFormatException e) {
        throw new ICCException("boolOp NumberFormatException");
      }

      if (pId != null) {
        IBizPriceListAssignmentCondition root = (IBizPriceListAssignmentCondition) m_curRule.getRootCondition();
        IBizPriceListAssignmentCondition theFragment = findCachedFragment(pId, root);
        if (theFragment != null) {
          theFragment.setBooleanOperator(op);
          theFragment.update();
        }
      }
    }
  }

  /**
   * Looks up the fragment and then, through its parent id, its parent in the loaded tree. If both
   * are found, the fragment is removed from storage when it has a key and is dropped from the
   * parent's children list in every case. If either lookup finds nothing, nothing changes.
   */
  private void deleteCondition() throws ICCException {
    m_curRule = getCurrentRule();
    updateRule();
    String theFragmentId = request.getParameter("fragmentId");

    if (theFragmentId != null) {
      try {
        Long pId = new Long(theFragmentId);
        IBizPriceListAssignmentCondition root = (IBizPriceListAssignmentCondition) m_curRule.getRootCondition();
        IBizPriceListAssignmentCondition theFragment = findCachedFragment(pId, root);
        if (theFragment != null) {
          Long parentId = theFragment.getParentId();
          IBizPriceListAssignmentCondition parentFragment = findCachedFragment(parentId, root);
          if (parentFragment != null) {
            ArrayList children = parentFragment.getChildren();
            if (theFragment.getPLAConditionKey() != null) // if not a temporary
              theFragment.remove();
            children.remove(theFragment);
          }
        }
      } catch (NumberFormatException e) {
        throw new ICCException("NumberFormatException");
      }
    }

  }

  /**
   * Adds an empty AND operator node under the fragment keyed by fragmentId. The new node takes
   * that fragment's key as its parent id and copies its assignment id, then gets keys and is
   * stored before it is appended to the parent's children.
   */
  private void createNewOperator() throws ICCException {
    m_curRule = getCurrentRule();
    updateRule();
    String fragParent = request.getParameter("fragmentId");

    if (fragParent != null) {
      try {
        Long pId = new Long(fragParent);
        IBizPriceListAssignmentCondition root = (IBizPriceListAssignmentCondition) m_curRule.getRootCondition();
        IBizPriceListAssignmentCondition parent = findCachedFragment(pId, root);
        if (parent != null) {
          IBizPriceListAssignmentCondition newFrag = (IBizPriceListAssignmentCondition) OMWrapper
              .getObject(IBizPriceListAssignmentCondition.class);
          newFrag.setParentId(parent.getPLAConditionKey());
          newFrag.setPLAssignmentId(parent.getPLAssignmentId());
          newFrag.setConditionType(new Long(RULEFRAG_TYPE_OP));
          newFrag.setBooleanOperator(new Long(CreateNewPricingRuleController.RULEFRAG_OP_AND));
          // generateKeys gives the node the key that findCachedFragment matches, so later requests
          // can address the node by fragmentId.
          newFrag.generateKeys();
          newFrag.update();
          ArrayList childFrags = parent.getChildren();
          childFrags.add(newFrag);
        }
      } catch (NumberFormatException e) {
        throw new ICCException("fragment parentId NumberFormatException");
      }
    }
  }

  /**
   * changeOperator, deleteCondition, createNewOperator and the update op all call this first, so
   * the posted header fields are stored before the tree changes.
   */
  private void updateRule() throws ICCException {
    saveOtherChanges();
    m_curRule.update();
  }

  /**
   * A blank or missing NewName keeps the stored name, while a missing description or comment
   * clears the stored text to empty. trigger and all six date fields are required: new Long(null)
   * or new Integer(null) throws NumberFormatException, which this method does not catch.
   */
  private void saveOtherChanges() throws ICCException {
    int month;
    int day;
    int year;
    Timestamp effective;
    Timestamp expiration;

    String name = request.getParameter("NewName");
    if (name != null) {
      name = name.trim();
      if (name.length() > 0)
        m_curRule.setName(name);
    }
    String descr = request.getParameter("NewDescription");
    if (descr == null)
      descr = "";
    m_curRule.setDescription(descr);
    String comments = request.getParameter("NewComments");
    if (comments == null)
      comments = "";
    m_curRule.setComments(comments);
    String trigger = request.getParameter("trigger");
    m_curRule.setTrigger(new Long(trigger));

    // Now check and set Effective dates:
    month = new Integer(request.getParameter("EffectiveMonth")).intValue();
    day = new Integer(request.getParameter("EffectiveDate")).intValue();
    year = new Integer(request.getParameter("EffectiveYear")).intValue();
    // GregorianCalendar takes a zero-based month and is lenient by default. So EffectiveMonth 0 is
    // January, and 12 rolls over into January of the next year. The time is midnight in the
    // server's default time zone.
    effective = new Timestamp(new GregorianCalendar(year, month, day, 0, 0, 0).getTime().getTime());
    m_curRule.setStartDate(effective);

    // Now check and set Expiration dates:
    month = new Integer(request.getParameter("ExpirationMonth")).intValue();
    day = new Integer(request.getParameter("ExpirationDate")).intValue();
    year = new Integer(request.getParameter("ExpirationYear")).intValue();
    // add 23 hours, 59 minutes, 59 seconds here in order to make expiration date
    // inclusive
    expiration = new Timestamp(new GregorianCalendar(year, month, day, 23, 59, 59).getTime().getTime());
    m_curRule.setEndDate(expiration);
  }

  /**
   * Writes one leaf condition from the condition form. A positive fragmentId edits the existing
   * node with that key. Zero or a negative id means a new leaf: it gets keys, takes its parent and
   * rule from fragParentId and ruleId, and is appended to that parent's children if the parent is
   * found. Unlike the other tree ops, this does not call updateRule, so the rule's own fields are
   * not rewritten. A missing fragmentId does nothing.
   */
  private void saveCondition() throws ICCException {
    m_curRule = getCurrentRule();
    String fragId = request.getParameter("fragmentId");

    // This fresh object is used only for a new leaf. For a positive fragmentId it is replaced by
    // the node found in the tree.
    IBizPriceListAssignmentCondition fragment = (IBizPriceListAssignmentCondition) OMWrapper
        .getObject(IBizPriceListAssignmentCondition.class);
    IBizPriceListAssignmentCondition root = (IBizPriceListAssignmentCondition) m_curRule.getRootCondition();

    if (fragId != null) {
      try {
        Long fId = new Long(fragId);
        if (fId.longValue() > 0L) {
          fragment = findCachedFragment(fId, root);
        } else { // if fId is a temporary fragment
          fragment.generateKeys();
          String parentId = request.getParameter("fragParentId");
          String ruleId = request.getParameter("ruleId");
          if (parentId != null) {
            try {
              Long pId = new Long(parentId);
              fragment.setParentId(pId);
            } catch (NumberFormatException e) {
              throw new ICCException("parentId NumberFormatException");
            }
          }
          if (ruleId != null) {
            try {
              Long rId = new Long(ruleId);
              fragment.setPLAssignmentId(rId);
            } catch (NumberFormatException e) {
              throw new ICCException("ruleId NumberFormatException");
            }
          }
          IBizPriceListAssignmentCondition parent = findCachedFragment(fragment.getParentId(), root);
          if (parent != null) {
            ArrayList children = parent.getChildren();
            children.add(fragment);
          }
        }
        // Type 1 marks a leaf, so findCachedFragment compares its key directly instead of
        // recursing into it.
        fragment.setConditionType(new Long(RULEFRAG_TYPE_OP + 1));

        // set BooleanOperator:
        String notFrag = request.getParameter("notFrag");
        // Only the checkbox value on, in any case, sets NOT. Any other value, or no value, clears
        // a NOT saved earlier.
        if (notFrag != null && notFrag.equalsIgnoreCase("on"))
          fragment.setBooleanOperator(new Long(CreateNewPricingRuleController.RULEFRAG_OP_NOT));
        else
          fragment.setBooleanOperator(null);

        // With function list, the left side comes from listProp1; with any other function it comes
        // from property1.
        String func1 = request.getParameter("function1");
        String prop1 = null;
        if (func1.equalsIgnoreCase(CreateNewPricingRuleController.RULEFRAG_FUNC_LIST)) {
          prop1 = request.getParameter("listProp1");
        } else {
          prop1 = request.getParameter("property1");
        }
        Long op = new Long(request.getParameter("operator"));
        String func2 = request.getParameter("function2");
        String prop2 = null;
        String propname1 = null;
        String propname2 = null;
        Long nullAction = new Long(request.getParameter("nullAction"));
        // The right side has three sources: listProp2 for list, literalValue for literal, and
        // property2 for any other function.
        if (func2.equalsIgnoreCase(CreateNewPricingRuleController.RULEFRAG_FUNC_LIST)) {
          prop2 = request.getParameter("listProp2");
        } else if (func2.equalsIgnoreCase(CreateNewPricingRuleController.RULEFRAG_FUNC_LITERAL)) {
          prop2 = request.getParameter("literalValue");
        } else {
          prop2 = request.getParameter("property2");
        }
        String pname = null;
        // A value starting with an underscore is stored as it is; for example, property1 _X is
        // stored as _X. Any other value is treated as a customer property key and replaced by that
        // property's name. If the lookup throws, the raw value is kept.
        if (prop1.startsWith("_"))
          pname = prop1;
        else {
          try {
            IBizCustomerProperty ipp = (IBizCustomerProperty) OMWrapper.getObject(IBizCustomerProperty.class, prop1);
            pname = ipp.getName();
          } catch (Exception e) {
            pname = prop1;
          }
        }
        propname1 = pname;
        if (prop2.startsWith("_"))
          pname = prop2;
        else {
          try {
            IBizCustomerProperty ipp = (IBizCustomerProperty) OMWrapper.getObject(IBizCustomerProperty.class, prop2);
            pname = ipp.getName();
          } catch (Exception e) {
            pname = prop2;
          }
        }
        // For a literal, the raw text is stored even if it matches a property key, so the lookup
        // result above is discarded.
        if (func2.equalsIgnoreCase(CreateNewPricingRuleController.RULEFRAG_FUNC_LITERAL))
          propname2 = prop2;
        else
          propname2 = pname;

        fragment.setFunction1(func1);
        fragment.setProperty1(propname1);
        fragment.setOperator(op);
        fragment.setFunction2(func2);
        fragment.setProperty2(propname2);
        fragment.setNullAction(nullAction);

        fragment.update();
      } catch (NumberFormatException e) {
        throw new ICCException("NumberFormatException");
      }
    }
  }

  /**
   * Searches the in-memory tree depth-first for the node whose key equals id. It checks the given
   * node first, then recurses into operator children and compares leaf children directly, and
   * returns the first match in that order. It returns null when nothing matches, which includes a
   * null id.
   */
  private IBizPriceListAssignmentCondition findCachedFragment(Long id, IBizPriceListAssignmentCondition parent)
      throws ICCException {
    if (parent.getPLAConditionKey().equals(id)) {
      return parent;
    }
    ArrayList children = parent.getChildren();
    IBizPriceListAssignmentCondition child = null;
    Iterator i = children.iterator();
    while (i.hasNext()) {
      child = (IBizPriceListAssignmentCondition) i.next();
      if ((int) child.getConditionType().longValue() == RULEFRAG_TYPE_OP) {
        IBizPriceListAssignmentCondition result = findCachedFragment(id, child);
        if (result != null) {
          return result;
        }
      } else {
        if (child.getPLAConditionKey().equals(id))
          return child;
      }
    }
    return null;
  }

  /**
   * Loads the rule named by ruleId and normalises its condition tree with convertConditions before
   * any caller edits it. With no ruleId, or a value of 0 or less, it loads nothing and returns
   * m_curRule as it stands. A non-numeric ruleId raises an ICCException.
   */
  private IBizPriceListAssignment getCurrentRule() throws ICCException {
    String ruleId = request.getParameter("ruleId");
    if (ruleId != null) {
      try {
        Long rId = new Long(ruleId);
        if (rId.longValue() > 0L) {
          m_curRule = (IBizPriceListAssignment) OMWrapper.getObject(IBizPriceListAssignment.class, rId);
          IBizPriceListAssignmentCondition root = (IBizPriceListAssignmentCondition) m_curRule.getRootCondition();
          if (root != null) {
            convertConditions(root);
          }
        }
      } catch (NumberFormatException e) {
        throw new ICCException("ruleId NumberFormatException");
      }
    }
    return m_curRule;
  }

  /**
   * Walks down operator nodes until it meets an ANDNOT or ORNOT node. It turns that node into AND
   * or OR and hands the node's whole subtree to notChildConditions with flip true. It never
   * changes a leaf itself and stores nothing. Trace: ANDNOT over leaves A and B becomes AND over
   * NOT A and NOT B. ORNOT over leaf A and an AND of B and C becomes OR over NOT A and an OR of
   * NOT B and NOT C.
   */
  public void convertConditions(IBizPriceListAssignmentCondition parent) throws ICCException {
    if (parent.getConditionType().intValue() == RULEFRAG_TYPE_OP) {
      if (parent.getBooleanOperator().intValue() == RULEFRAG_OP_ANDNOT
          || parent.getBooleanOperator().intValue() == RULEFRAG_OP_ORNOT) {
        parent.setBooleanOperator(new Long(parent.getBooleanOperator().intValue() - 2));
        notChildConditions(parent, true);
      } else {
        ArrayList children = parent.getChildren();
        Iterator i = children.iterator();
        IBizPriceListAssignmentCondition child = null;
        while (i.hasNext()) {
          child = (IBizPriceListAssignmentCondition) i.next();
          if (child.getConditionType().intValue() == RULEFRAG_TYPE_OP) {
            convertConditions(child);
          }
        }
      }
    }
  }

  /**
   * While flip is true, every operator node below is swapped between AND and OR, and every leaf has
   * its NOT toggled. A nested ANDNOT or ORNOT becomes a plain operator and toggles flip for its own
   * subtree, because a double negation cancels out.
   */
  public void notChildConditions(IBizPriceListAssignmentCondition parent, boolean flip) throws ICCException {
    ArrayList children = parent.getChildren();
    Iterator i = children.iterator();
    IBizPriceListAssignmentCondition child = null;
    while (i.hasNext()) {
      child = (IBizPriceListAssignmentCondition) i.next();
      if (child.getConditionType().intValue() == RULEFRAG_TYPE_OP) {
        Long opCode = child.getBooleanOperator();
        // Starts as the parent's flip. Only the two negated operators invert it for their own
        // subtree; an operator code that is none of the four keeps the node unchanged and passes
        // flip on as it is.
        boolean childFlip = flip;
        if (opCode.intValue() == RULEFRAG_OP_AND) {
          if (flip)
            child.setBooleanOperator(new Long(RULEFRAG_OP_OR));
        } else if (opCode.intValue() == RULEFRAG_OP_OR) {
          if (flip)
            child.setBooleanOperator(new Long(RULEFRAG_OP_AND));
        } else if (opCode.intValue() == RULEFRAG_OP_ORNOT) {
          if (flip)
            child.setBooleanOperator(new Long(RULEFRAG_OP_AND));
          else
            child.setBooleanOperator(new Long(RULEFRAG_OP_OR));
          childFlip = !flip;
        } else if (opCode.intValue() == RULEFRAG_OP_ANDNOT) {
          if (flip)
            child.setBooleanOperator(new Long(RULEFRAG_OP_OR));
          else
            child.setBooleanOperator(new Long(RULEFRAG_OP_AND));
          childFlip = !flip;
        }
        notChildConditions(child, childFlip);
      } else {
        // With flip false, leaves are left alone. With flip true, a leaf marked NOT loses the
        // mark, and any other leaf becomes NOT.
        if (flip) {
          if (child.getBooleanOperator() != null && child.getBooleanOperator().intValue() == RULEFRAG_OP_NOT)
            child.setBooleanOperator(null);
          else
            child.setBooleanOperator(new Long(RULEFRAG_OP_NOT));
        }
      }
    }
  }

  private void createNewRule() throws ICCException {
  }

  /**
   * Builds a new rule from the same fields that saveOtherChanges reads, plus priceListKey. That
   * key fixes the price list the rule belongs to, and execute later uses it to rewrite that list's
   * rules file. trigger and priceListKey are not checked by validateAssignmentFields, so a missing
   * value throws NumberFormatException here.
   */
  private void saveNewRule() throws ICCException {
    m_curRule = (IBizPriceListAssignment) OMWrapper.getObject(IBizPriceListAssignment.class);
    // Keys are generated before any field is set, so the new rule already has its key when
    // setRuleAttributes publishes it and builds its root condition.
    m_curRule.generateKeys();

    String name = request.getParameter("NewName");
    if (name != null) {
      name = name.trim();
      if (name.length() > 0)
        m_curRule.setName(name);
    }
    String descr = request.getParameter("NewDescription");
    if (descr == null)
      descr = "";
    m_curRule.setDescription(descr);
    String comments = request.getParameter("NewComments");
    if (comments == null)
      comments = "";
    m_curRule.setComments(comments);
    String trigger = request.getParameter("trigger");
    m_curRule.setTrigger(new Long(trigger));

    String priceListKey = request.getParameter("priceListKey");
    m_curRule.setPriceListKey(new Long(priceListKey));
    int month;
    int day;
    int year;
    Timestamp effective;
    Timestamp expiration;

    // Now set Effective dates:
    month = new Integer(request.getParameter("EffectiveMonth")).intValue();
    day = new Integer(request.getParameter("EffectiveDate")).intValue();
    year = new Integer(request.getParameter("EffectiveYear")).intValue();
    // Same zero-based, lenient month handling as in saveOtherChanges.
    effective = new Timestamp(new GregorianCalendar(year, month, day, 0, 0, 0).getTime().getTime());
    m_curRule.setStartDate(effective);

    // Now set Expiration dates:
    month = new Integer(request.getParameter("ExpirationMonth")).intValue();
    day = new Integer(request.getParameter("ExpirationDate")).intValue();
    year = new Integer(request.getParameter("ExpirationYear")).intValue();
    // add 23 hours, 59 minutes, 59 seconds here in order to make expiration date
    // inclusive
    expiration = new Timestamp(new GregorianCalendar(year, month, day, 23, 59, 59).getTime().getTime());
    m_curRule.setEndDate(expiration);

    User user = User.getCurrentUser();
    String op = request.getParameter("op");
    // Status and audit stamps depend on which save op is running. saveNewRuleandReturn stores
    // status 0 with creator, updater and both timestamps; saveNewRule stores status 1 with only
    // the updater and the update time.
    if (op.equals("saveNewRuleandReturn")) {
      m_curRule.setStatus(new Long(0L));
      m_curRule.setCreatedBy(user.getUserKey());
      m_curRule.setUpdatedBy(user.getUserKey());
      m_curRule.setCreationDate(new Timestamp(System.currentTimeMillis()));
      m_curRule.setUpdateDate(new Timestamp(System.currentTimeMillis()));
    } else {
      m_curRule.setStatus(new Long(1L));
      m_curRule.setUpdatedBy(user.getUserKey());
      m_curRule.setUpdateDate(new Timestamp(System.currentTimeMillis()));
    }
    m_curRule.update();
  }

  /**
   * Saves like saveNewRule, then publishes the new rule and the customer property list under the
   * same attribute names that editRule uses, so the page can go straight to editing the rule's
   * conditions.
   */
  private void saveAndEditNewRule() throws ICCException {
    saveNewRule();
    request.setAttribute("IPresPriceListAssignment", m_curRule);
    ICustomerAttributes custAttr = (ICustomerAttributes) OMWrapper.getObject(ICustomerAttributes.class);
    request.setAttribute("CustomerProperties", custAttr.getCustomerPropertyList());
  }

  /**
   * Publishes the price list parameters and the rule list taken from the VM_RuleDefinitions
   * attribute, which is null when nothing set it. For a loaded rule, it then publishes the key and
   * fields with display defaults: empty text, trigger 0, and the current time for a missing start
   * or end date. These defaults are only shown, not stored.
   */
  protected void setRuleAttributes() throws ICCException {
    // PriceListKey
    request.setAttribute("priceListName", request.getParameter("priceListName"));
    request.setAttribute("priceListKey", request.getParameter("priceListKey"));

    // existing rules:
    ArrayList existingRules = (ArrayList) request.getAttribute("VM_RuleDefinitions");
    request.setAttribute(LIST_OF_RULES, existingRules);

    if (m_curRule != null) {
      request.setAttribute(RULE_ID, m_curRule.getPLAKey());

      // attributes for editing
      String name = m_curRule.getName();
      if (name == null)
        name = "";
      request.setAttribute(RULE_NAME, name);

      String descr = m_curRule.getDescription();
      if (descr == null)
        descr = "";
      request.setAttribute(RULE_DESCR, descr);

      String comments = m_curRule.getComments();
      if (comments == null)
        comments = "";
      request.setAttribute(RULE_COMMENTS, comments);

      Long trigger = m_curRule.getTrigger();
      if (trigger == null)
        trigger = new Long(0L);
      request.setAttribute(RULE_TRIGGER, trigger);

      Timestamp startDate = m_curRule.getStartDate();
      if (startDate == null)
        startDate = new Timestamp(System.currentTimeMillis());
      request.setAttribute("StartDate", startDate);

      Timestamp endDate = m_curRule.getEndDate();
      if (endDate == null)
        endDate = new Timestamp(System.currentTimeMillis());
      request.setAttribute("EndDate", endDate);

      IBizPriceListAssignmentCondition rootCondition = (IBizPriceListAssignmentCondition) m_curRule.getRootCondition();
      // A rule without a root condition gets one here, and both are stored. The root is an AND
      // operator node with parent id -1, so every rule that reaches the page has an operator at
      // the root that conditions can be added under.
      if (rootCondition == null) {
        rootCondition = (IBizPriceListAssignmentCondition) OMWrapper
            .getObject(IBizPriceListAssignmentCondition.class);
        rootCondition.setPLAssignmentId(m_curRule.getPLAKey());
        rootCondition.setParentId(new Long(-1L));
        rootCondition.setConditionType(new Long(0L));
        rootCondition.setBooleanOperator(new Long(0L));
        // Keys are generated before update, so the root has a key that findCachedFragment can
        // match when later requests edit under it.
        rootCondition.generateKeys();
        rootCondition.update();
        m_curRule.setRootCondition(rootCondition);
        m_curRule.update();
      }
      request.setAttribute(RULE_ROOTFRAGMENT, rootCondition);
    }
  }

  private void cancelChanges() {
  }

  /**
   * The rule being worked on. getCurrentRule or saveNewRule sets it, and every later step of
   * execute reads it, including the rules-file rewrite and setRuleAttributes.
   */
  IBizPriceListAssignment m_curRule = null;
}
