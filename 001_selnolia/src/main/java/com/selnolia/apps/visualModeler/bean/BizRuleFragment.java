/*
 * Wraps one stored rule fragment and persists it through its bean, using a fresh DataContext for
 * each load, persist or restore. Fragments form a tree through their parent keys. getChildren
 * queries a fragment's children, ordered by SequenceNumber, and caches them in m_children; load,
 * setRuleFragment and remove clear that cache. remove, clone, getFragmentDepth,
 * buildInfixRepresentation and toXML walk the tree depth-first through getChildren. The code
 * tables turn stored numeric codes into text and back, and fall back to code 0 or its text for
 * unknown values.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizRuleFragment;
import com.selnolia.api.apps.visualModeler.IPresRuleFragment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccRuleFragment;
import com.selnolia.bean.simple.IRdRuleFragment;
import com.selnolia.bean.simple.RuleFragmentBean;
import com.selnolia.bean.simple.RuleFragmentListBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Business wrapper around one RuleFragmentBean. A fragment of type 0 is a boolean operator over its
 * child fragments (the fragments whose parent key is its id); a fragment of type 1 compares
 * function1(property1) with function2(property2). The root fragment of a rule has parent key -1.
 */
public class BizRuleFragment extends BizCmgtElement implements IBizRuleFragment {

    private static final Logger log = LogManager.getLogger(BizRuleFragment.class);

    /**
     * Boolean operators by code. Code 4 negates a comparison.
     */
    public static final String[] BOOLEAN_OPERATOR_TEXT = { "and", "or", "", "", "not" };

    /**
     * Comparison operators by code, as the configurator's rules test them.
     */
    public static final String[] OPERATOR_TEXT = { "=", "<>", "<", "<=", ">", ">=", "in", "not in", "contains" };

    /**
     * What a comparison gives when a value is missing, by code. Only code 4 makes the comparison
     * true; skipping the rule or the line, or failing the line, all make it false.
     */
    public static final String[] NULL_ACTION_TEXT = { "fragfalse", "Skip rule", "Skip line", "Fail line", "fragtrue" };

    /**
     * Every getter and setter delegates to this bean. It is replaced by setRuleFragment, and by a
     * fresh bean after remove, so the wrapper then describes a new, unsaved fragment.
     */
    private RuleFragmentBean m_fragBean = (RuleFragmentBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleFragmentBean");

    /**
     * Child fragments in sequence order; loaded on first access or set by the model's bulk load.
     */
    private ArrayList m_children = null;

    public BizRuleFragment() throws ICCException {
    }

    /**
     * A non-positive id leaves the bean empty, because the -1 that load returns is ignored here.
     */
    public BizRuleFragment(Long id) throws ICCException {
        load(id);
    }

    /**
     * The id must not be null, because the comparison unboxes it. The method returns 0 after
     * restoring and -1 without touching the bean when the id is not positive.
     */
    public int load(Long id) throws ICCException {
        if (id > 0) {
            m_fragBean.setRuleFragmentKey(id);
            try {
                m_fragBean.restore(new DataContext(), null);
            } catch (InvalidBizobjException e) {
                // The data-service exception is wrapped so that callers only handle ICCException.
                throw new ICCException(e);
            }
            // The cache is cleared so that the next getChildren queries the children of the newly
            // loaded id.
            m_children = null;
            return 0;
        }
        return -1;
    }

    public int create() throws ICCException {
        m_fragBean.persist(new DataContext());
        return 0;
    }

    public int update() throws ICCException {
        m_fragBean.persist(new DataContext());
        return 0;
    }

    /**
     * Removes the child fragments first, then this fragment.
     */
    public int remove() throws ICCException {
        // Children are removed first, each one recursively removing its own subtree, so no stored
        // fragment keeps a parent key that points at this erased one.
        ArrayList children = getChildren();
        for (int i = 0; i < children.size(); i++) {
            ((IBizRuleFragment)children.get(i)).remove();
        }
        // erase only marks the bean; the following persist writes the removal.
        m_fragBean.erase();
        m_fragBean.persist(new DataContext());
        // A fresh bean keeps later calls from acting on the erased record.
        m_fragBean = (RuleFragmentBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleFragmentBean");
        m_children = null;
        return 0;
    }

    public void generateKeys() throws ICCException {
        m_fragBean.generateKeys();
    }

    /**
     * Type 10 marks rule fragments among the BizCmgtElement kinds; BizVersion returns 3.
     */
    public int getElementType() { return 10; }

    public Long getId() { return m_fragBean.getRuleFragmentKey(); }
    public Long getRuleKey() { return m_fragBean.getRuleKey(); }
    public Long getParentKey() { return m_fragBean.getParentKey(); }
    public Long getFragmentType() { return m_fragBean.getFragmentType(); }
    public Long getBoolOp() { return m_fragBean.getBoolOp(); }
    public Long getOperator() { return m_fragBean.getOperator(); }
    public Long getNullAction() { return m_fragBean.getNullAction(); }
    public String getFunction1() { return m_fragBean.getFunction1(); }
    public String getProperty1() { return m_fragBean.getProperty1(); }
    public String getFunction2() { return m_fragBean.getFunction2(); }
    public String getProperty2() { return m_fragBean.getProperty2(); }
    public Long getModelId1() { return m_fragBean.getModelId1(); }
    public Long getModelId2() { return m_fragBean.getModelId2(); }
    public Long getSequenceNumber() { return m_fragBean.getSequenceNumber(); }

    public void setRuleKey(Long key) throws ICCException { m_fragBean.setRuleKey(key); }
    public void setParentKey(Long key) throws ICCException { m_fragBean.setParentKey(key); }
    public void setFragmentType(Long type) throws ICCException { m_fragBean.setFragmentType(type); }
    public void setBoolOp(Long op) throws ICCException { m_fragBean.setBoolOp(op); }
    public void setOperator(Long op) throws ICCException { m_fragBean.setOperator(op); }
    public void setNullAction(Long action) throws ICCException { m_fragBean.setNullAction(action); }
    public void setFunction1(String f) throws ICCException { m_fragBean.setFunction1(f); }
    public void setProperty1(String p) throws ICCException { m_fragBean.setProperty1(p); }
    public void setFunction2(String f) throws ICCException { m_fragBean.setFunction2(f); }
    public void setProperty2(String p) throws ICCException { m_fragBean.setProperty2(p); }
    public void setSequenceNumber(Long seq) throws ICCException { m_fragBean.setSequenceNumber(seq); }

    public IRdRuleFragment getRuleFragment() {
        return m_fragBean;
    }

    /**
     * A bean that is not a RuleFragmentBean fails the cast with ClassCastException. The children
     * cache is dropped because it belonged to the previous bean.
     */
    public void setRuleFragment(IAccRuleFragment bean) {
        m_fragBean = (RuleFragmentBean)bean;
        m_children = null;
    }

    /**
     * Sets the children found by the model's bulk load, so no query runs per fragment.
     */
    public void setChildren(ArrayList children) {
        // The list is returned as given by getChildren, and other methods cast its elements to
        // IBizRuleFragment or IPresRuleFragment, so it must hold such wrappers in sequence order.
        // Passing null makes the next getChildren query again.
        m_children = children;
    }

    /**
     * The fragments whose parent is this one, in sequence order. A comparison has none.
     */
    public ArrayList getChildren() throws ICCException {
        // The cached list itself is returned, so callers that change it change the fragment's view
        // of its children.
        if (m_children != null) return m_children;
        m_children = new ArrayList();
        // A null id, a null type or a comparison gets an empty list that is also cached. Saving
        // the fragment later does not refill it until the cache is reset.
        if (getId() == null || getFragmentType() == null || getFragmentType().intValue() != 0) return m_children;
        RuleFragmentListBean frags = (RuleFragmentListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleFragmentListBean");
        frags.addSort("SequenceNumber", true);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        frags.restore(dc, QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, getId()));
        ListIterator li = frags.getIterator();
        while (li.hasNext()) {
            RuleFragmentBean bean = (RuleFragmentBean)li.next();
            // Each child bean gets its own wrapper from the object manager, and that child's own
            // children load only when first asked for.
            IBizRuleFragment f = (IBizRuleFragment)OMWrapper.getObject(IBizRuleFragment.class);
            f.setRuleFragment(bean);
            m_children.add(f);
        }
        return m_children;
    }

    /**
     * Levels of boolean operators from this fragment down: a comparison is 0 deep, an operator
     * over comparisons only is 1 deep.
     */
    public int getFragmentDepth() throws ICCException {
        // Worked example: an operator over one comparison (depth 0) and one operator over
        // comparisons only (depth 1) takes the deepest child, 1, plus 1, giving 2.
        if (getFragmentType() == null || getFragmentType().intValue() != 0) return 0;
        int deepest = 0;
        ArrayList children = getChildren();
        for (int i = 0; i < children.size(); i++) {
            int d = ((IPresRuleFragment)children.get(i)).getFragmentDepth();
            if (d > deepest) deepest = d;
        }
        return deepest + 1;
    }

    public String getBooleanOperatorString() {
        // A null code, code 2 or code 3 (empty entries) or an out-of-range code all give "and".
        return textOf(BOOLEAN_OPERATOR_TEXT, getBoolOp(), "and");
    }

    public String getOperatorString() {
        return textOf(OPERATOR_TEXT, getOperator(), "=");
    }

    public String getNullActionString() {
        return textOf(NULL_ACTION_TEXT, getNullAction(), NULL_ACTION_TEXT[0]);
    }

    /**
     * Unknown text gives "and" (0).
     */
    public int getBooleanOperatorCode(String boolOp) {
        int code = codeOf(BOOLEAN_OPERATOR_TEXT, boolOp);
        // Matching trims the text and ignores case, so " OR " gives 1; an empty string matches
        // nothing and gives 0.
        return code < 0 ? 0 : code;
    }

    /**
     * Unknown text gives "=" (0). Operators arrive escaped from XML attributes as well.
     */
    public int getOperatorCode(String operator) {
        if (operator != null) {
            // Worked example: "&gt;=" becomes ">=" (code 5), and "!=" becomes "<>" (code 1). The
            // patterns contain no regex metacharacters, so replaceAll acts as a plain replace.
            operator = operator.replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("==", "=").replaceAll("!=", "<>");
        }
        int code = codeOf(OPERATOR_TEXT, operator);
        return code < 0 ? 0 : code;
    }

    /**
     * Unknown text gives code 0 (the comparison is false).
     */
    public int getNullActionCode(String nullAction) {
        int code = codeOf(NULL_ACTION_TEXT, nullAction);
        return code < 0 ? 0 : code;
    }

    /**
     * The condition as text, for display: "(a(p) = literal(1) and not b(q) > c(r))".
     */
    public String buildInfixRepresentation() throws ICCException {
        StringBuffer sb = new StringBuffer();
        if (getFragmentType() != null && getFragmentType().intValue() == 0) {
            String op = getBooleanOperatorString();
            // A "not" operator only prefixes the group; its children are still joined with "and".
            // For example, code 4 over a and b gives "not (a and b)".
            if (op.equals("not")) sb.append("not ");
            if (isBound()) {
                // A function1 of "everywhere" reads as "every", and any other value reads as
                // "each", for example "for each p as x (...)".
                sb.append("for ").append(getFunction1() != null && getFunction1().equals("everywhere") ? "every " : "each ")
                  .append(getProperty1()).append(" as ").append(getProperty2()).append(" ");
            }
            sb.append("(");
            ArrayList children = getChildren();
            for (int i = 0; i < children.size(); i++) {
                // Every operator other than "or" joins the children with "and", including the
                // empty-text codes, which already fell back to "and".
                if (i > 0) sb.append(" ").append(op.equals("or") ? "or" : "and").append(" ");
                sb.append(((IPresRuleFragment)children.get(i)).buildInfixRepresentation());
            }
            sb.append(")");
        } else {
            // On a comparison, only bool-op code 4 prints "not ". Worked example: function1 "a",
            // property1 "p", operator 2 and function2 "literal" with property2 "1" give "a(p) <
            // 1".
            if (getBoolOp() != null && getBoolOp().intValue() == 4) sb.append("not ");
            sb.append(operand(getFunction1(), getProperty1())).append(" ").append(getOperatorString()).append(" ")
              .append(operand(getFunction2(), getProperty2()));
        }
        return sb.toString();
    }

    /**
     * Copies this fragment and its children under the rule ruleKey, with parentKey as the parent
     * of the copy.
     */
    public IBizRuleFragment clone(Long ruleKey, Long parentKey) throws ICCException {
        // The copy does not copy the id. create runs before the children are copied because each
        // child copy takes clone.getId() as its parent key.
        IBizRuleFragment clone = (IBizRuleFragment)OMWrapper.getObject(IBizRuleFragment.class);
        clone.setRuleKey(ruleKey);
        clone.setParentKey(parentKey);
        clone.setFragmentType(getFragmentType());
        clone.setBoolOp(getBoolOp());
        clone.setOperator(getOperator());
        clone.setNullAction(getNullAction());
        clone.setFunction1(getFunction1());
        clone.setProperty1(getProperty1());
        clone.setFunction2(getFunction2());
        clone.setProperty2(getProperty2());
        clone.setSequenceNumber(getSequenceNumber());
        clone.create();
        // The children come from the source fragment. They keep their sequence numbers, so the
        // copied tree keeps the same order.
        ArrayList children = getChildren();
        for (int i = 0; i < children.size(); i++) {
            ((IBizRuleFragment)children.get(i)).clone(ruleKey, clone.getId());
        }
        return clone;
    }

    /**
     * Writes the fragment in the configurator's model format: a boolean operator as a boolop
     * element around its children, a comparison as a fragment element.
     */
    public void toXML(StringBuffer outBuffer, int aIndent) throws ICCException {
        // Each element starts on its own line at aIndent levels, and children are written one
        // level deeper.
        outBuffer.append("\n").append(indent(aIndent));
        if (getFragmentType() != null && getFragmentType().intValue() == 0) {
            outBuffer.append("<boolop boolop=\"").append(escapeXML(getBooleanOperatorString(), true)).append("\"");
            if (isBound()) {
                outBuffer.append(" foreach=\"").append(escapeXML(getProperty1(), true)).append("\"");
                outBuffer.append(" bind=\"").append(escapeXML(getProperty2(), true)).append("\"");
                // Any function1 other than "everywhere", null included, is written as
                // where="state".
                String where = "everywhere".equals(getFunction1()) ? "everywhere" : "state";
                outBuffer.append(" where=\"").append(where).append("\"");
            }
            outBuffer.append(">");
            Iterator i = getChildren().iterator();
            while (i.hasNext()) {
                ((IBizRuleFragment)i.next()).toXML(outBuffer, aIndent + 1);
            }
            outBuffer.append("\n").append(indent(aIndent)).append("</boolop>");
        } else {
            outBuffer.append("<fragment func1=\"").append(escapeXML(getFunction1(), true)).append("\"");
            outBuffer.append(" prop1=\"").append(escapeXML(getProperty1(), true)).append("\"");
            outBuffer.append(" op=\"").append(escapeXML(getOperatorString(), true)).append("\"");
            outBuffer.append(" func2=\"").append(escapeXML(getFunction2(), true)).append("\"");
            outBuffer.append(" prop2=\"").append(escapeXML(getProperty2(), true)).append("\"");
            // Codes 1 to 3 are written as "fragfalse", just as 0 and unknown codes are, so the
            // attribute carries only the true or false outcome.
            String nullAction = getNullAction() != null && getNullAction().intValue() == 4 ? "fragtrue" : "fragfalse";
            outBuffer.append(" nullaction=\"").append(nullAction).append("\"");
            // Only bool-op code 4 is written on a comparison; any other bool-op value on it is not
            // written.
            if (getBoolOp() != null && getBoolOp().intValue() == 4) {
                outBuffer.append(" not=\"true\"");
            }
            outBuffer.append("/>");
        }
    }

    /**
     * A boolean operator iterates when both the property to search and the name to bind are set.
     */
    private boolean isBound() {
        // Empty strings count as unset, so an operator with an empty property1 or property2 is
        // written as a plain group.
        return getProperty1() != null && getProperty1().length() > 0 && getProperty2() != null
            && getProperty2().length() > 0;
    }

    /**
     * A null property becomes "". A null, empty or "literal" function (in any case) gives the bare
     * property, so ("max","qty") gives "max(qty)" but ("Literal","5") gives "5".
     */
    private String operand(String function, String property) {
        if (property == null) property = "";
        if (function == null || function.length() == 0 || function.equalsIgnoreCase("literal")) {
            return property;
        }
        return function + "(" + property + ")";
    }

    /**
     * The indentation for a level, not cached like getIndentation, since fragments nest.
     */
    private String indent(int aIndent) {
        StringBuffer sb = new StringBuffer();
        // A zero or negative level gives an empty string.
        for (int i = 0; i < aIndent; i++) sb.append(INDENT_STRING);
        return sb.toString();
    }

    private static String textOf(String[] table, Long code, String dflt) {
        // A negative code, an out-of-range code or an empty entry gives the default. For example,
        // code 9 against the nine operator texts gives "=".
        if (code == null || code.intValue() < 0 || code.intValue() >= table.length || table[code.intValue()].length() == 0) {
            return dflt;
        }
        return table[code.intValue()];
    }

    private static int codeOf(String[] table, String text) {
        // Empty entries are skipped so that blank text can never match codes 2 or 3, and the first
        // match in table order wins.
        if (text == null) return -1;
        text = text.trim();
        for (int i = 0; i < table.length; i++) {
            if (table[i].length() > 0 && table[i].equalsIgnoreCase(text)) return i;
        }
        return -1;
    }
}
