/*
 * Turns one XML rule into generated Java source. The constructor reads the rule's attributes, and
 * setupRuleMaker takes over the SAX parser's content handler. startElement then builds a tree of
 * condition fragments, using a stack of open boolops, and a list of actions. At the rule's end
 * tag, condition() and actions() render that tree and list as Java text, makeRule writes or reuses
 * the class, and the parent handler is restored. makeRule and quote are static and
 * package-visible, and FormulaTranslator uses them too. makeRule is synchronized on the class, so
 * concurrent callers take turns reading and appending to the rules list.
 */
package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.apps.configurator.model.BoolFragment;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.model.Fragment;
import com.selnolia.apps.configurator.model.ModelAction;
import com.selnolia.apps.configurator.model.ModelActions;
import com.selnolia.apps.configurator.model.ModelExpansion;
import com.selnolia.apps.configurator.model.ModelExpansionAction;
import com.selnolia.apps.configurator.model.ModelMessageAction;
import com.selnolia.apps.configurator.model.ModelRule;
import com.selnolia.apps.configurator.model.RelationalFragment;

import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for one &lt;rule&gt; of a model. ModelMaker hands it the parse at the rule's start
 * tag and gets it back at its end tag; the rule is then written as a Java class "r" + index
 * (extending ConfigRule) into the model's rule container source, and a RuleProxy for it is
 * attached to the current item. A rule already written under the same name is reused.
 * <pre>
 * &lt;rule name begindate enddate trigger="true|false" firingphase="a, b" classification priority&gt;
 *   &lt;boolop boolop="and|or|not" foreach="prop" bind="name" where="state|everywhere"&gt;
 *     &lt;fragment func1 prop1 op func2 prop2 nullaction="fragtrue|fragfalse" not="true"/&gt;
 *   &lt;/boolop&gt;
 *   &lt;action&gt;
 *     &lt;expansionaction formula="..."&gt;&lt;actionitem min max qty item/&gt;&lt;/expansionaction&gt;
 *     &lt;messageaction type="0|1|2" message="..."/&gt;
 *     &lt;assignmentaction propname item formula/&gt;
 *     &lt;stopaction/&gt;
 *   &lt;/action&gt;
 * &lt;/rule&gt;
 * </pre>
 * Formulas are those of FormulaTranslator; an assignment formula in single quotes is a string.
 */
public class RuleMaker extends DefaultHandler {

    private static final Logger log = LogManager.getLogger(RuleMaker.class);

    private PrintWriter m_outputWriter;
    private IItemBean m_currentItem;
    private ArrayList m_rulesList;
    private String m_outerClassName;
    private long m_lastModified;
    private HashMap m_propertyMap;
    private XMLReader m_parser = null;
    /**
     * Both are set by setupRuleMaker; the parent handler gets the parser back at the rule's end
     * tag.
     */
    private ContentHandler m_parentHandler = null;

    /**
     * Holds the rule's attributes and its root condition fragment, which addFragment fills while
     * children are parsed.
     */
    private ModelRule m_rule;
    private ModelActions m_actions = new ModelActions();
    /**
     * The expansionaction currently open; actionitem elements are added to it, and it is null
     * outside one.
     */
    private ModelExpansionAction m_expansion = null;
    /**
     * Stack of open boolop fragments; the top one receives nested fragments.
     */
    private Stack m_boolOpStack = new Stack();

    /**
     * Reads the rule's attributes; must run at the rule's start tag.
     */
    public RuleMaker(PrintWriter outputWriter, IItemBean currentItem, ArrayList rulesList, String outerClassName,
                     Attributes attributes, long lastModified, HashMap propertyMap) {
        m_outputWriter = outputWriter;
        m_currentItem = currentItem;
        m_rulesList = rulesList;
        m_outerClassName = outerClassName;
        m_lastModified = lastModified;
        m_propertyMap = propertyMap;
        // The trigger defaults to true; only "false" or "no" in any case, or "0", make it false.
        String trigger = attributes.getValue("trigger");
        String priority = attributes.getValue("priority");
        // The priority defaults to 50 and stays 50 when blank or unparsable; "high" logs a warning
        // and keeps 50.
        long prio = 50L;
        try {
            if (priority != null && priority.trim().length() > 0) {
                prio = Long.parseLong(priority.trim());
            }
        } catch (NumberFormatException e) {
            log.warn("Bad priority '" + priority + "' of rule " + attributes.getValue("name"));
        }
        m_rule = new ModelRule(attributes.getValue("name"), attributes.getValue("firingphase"),
                               trigger == null || !(trigger.equalsIgnoreCase("false") || trigger.equalsIgnoreCase("no")
                                                    || trigger.equals("0")),
                               parseDate(true, attributes.getValue("begindate")),
                               parseDate(false, attributes.getValue("enddate")),
                               attributes.getValue("classification"), prio);
        // The same actions object is attached now and filled later by startElement, so the rule
        // sees every action added before its end tag.
        m_rule.setActions(m_actions);
    }

    /**
     * Returns 0 for a missing or blank value and, after a warning, for one that does not parse.
     * isStart is passed through to ProdMgrUtils.parseTS.
     */
    private static long parseDate(boolean isStart, String value) {
        if (value == null || value.trim().length() == 0) {
            return 0L;
        }
        try {
            return ProdMgrUtils.parseTS(isStart, value).getTime();
        } catch (ParseException e) {
            log.warn("Bad " + (isStart ? "begin" : "end") + " date '" + value + "' of rule, date left unbounded: " + e);
            return 0L;
        }
    }

    /**
     * Once this runs, SAX events go to this handler until the rule's end tag hands the parser
     * back. Without this call, endElement does not restore any handler.
     */
    public void setupRuleMaker(XMLReader parser, ContentHandler parentHandler) {
        m_parser = parser;
        m_parentHandler = parentHandler;
        parser.setContentHandler(this);
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        if (qName.equals("boolop")) {
            BoolFragment b = new BoolFragment(attr.getValue("boolop"));
            String foreach = attr.getValue("foreach");
            String bind = attr.getValue("bind");
            // A boolop gets foreach semantics only when both foreach and bind are non-blank. The
            // where attribute must equal "everywhere" exactly to set the flag.
            if (foreach != null && foreach.trim().length() > 0 && bind != null && bind.trim().length() > 0) {
                b.setForeach(foreach);
                b.setBind(bind);
                b.setEverywhere("everywhere".equals(attr.getValue("where")));
            }
            // The fragment is added before it is pushed, so it nests under any enclosing boolop
            // while its own children go into it.
            addFragment(b);
            m_boolOpStack.push(b);
        } else if (qName.equals("fragment")) {
            // A blank func2 becomes "literal". nullaction counts as true when it ends with "true"
            // in any case, as "fragtrue" does. not counts only when it equals "true" in any case.
            String func2 = attr.getValue("func2");
            String nullAction = attr.getValue("nullaction");
            String not = attr.getValue("not");
            addFragment(new RelationalFragment(attr.getValue("func1"), attr.getValue("prop1"), attr.getValue("op"),
                                               func2 == null || func2.length() == 0 ? "literal" : func2,
                                               attr.getValue("prop2"),
                                               nullAction != null && nullAction.toLowerCase().endsWith("true"),
                                               "true".equalsIgnoreCase(not)));
        } else if (qName.equals("expansionaction")) {
            m_expansion = new ModelExpansionAction();
            m_expansion.setFormula(attr.getValue("formula"));
            m_actions.addAction(m_expansion);
        } else if (qName.equals("actionitem")) {
            // An actionitem outside an open expansionaction aborts the parse with a SAXException.
            if (m_expansion == null) {
                throw new SAXException("actionitem outside expansionaction in rule " + m_rule.getRuleName());
            }
            String min = attr.getValue("min");
            String max = attr.getValue("max");
            // A blank bound becomes ±1.0E300, which in practice leaves that side of the range
            // open. These strings are pasted verbatim into the generated range test.
            m_expansion.addExpansionObject(min == null || min.length() == 0 ? "-1.0E300" : min,
                                           max == null || max.length() == 0 ? "1.0E300" : max,
                                           attr.getValue("qty"), attr.getValue("item"));
        } else if (qName.equals("messageaction")) {
            int type = 0;
            try {
                // A missing type also lands in the catch, since Integer.parseInt(null) throws
                // NumberFormatException, so the type falls back to 0 with a warning.
                type = Integer.parseInt(attr.getValue("type"));
            } catch (NumberFormatException e) {
                log.warn("Bad message type in rule " + m_rule.getRuleName());
            }
            m_actions.addAction(new ModelMessageAction(type, attr.getValue("message")));
        } else if (qName.equals("assignmentaction")) {
            m_actions.addAction(new AssignmentAction(attr.getValue("propname"), attr.getValue("item"), attr.getValue("formula")));
        } else if (qName.equals("stopaction")) {
            m_actions.addAction(new StopAction());
        }
    }

    private void addFragment(Fragment f) {
        // Placement rules: inside an open boolop a fragment becomes its child; the first top-level
        // "and" boolop becomes the root; anything else joins an implicit "and" root. Two top-level
        // fragments become and(f1, f2), and a top-level "or" becomes and(or(...)).
        if (!m_boolOpStack.empty()) {
            ((BoolFragment) m_boolOpStack.peek()).addFragment(f);
        } else if (m_rule.getBoolFragment() == null && f instanceof BoolFragment && isAnd((BoolFragment) f)) {
            m_rule.addBoolFragment((BoolFragment) f);
        } else {
            // a fragment outside any boolop joins an implicit "and"
            if (m_rule.getBoolFragment() == null) {
                m_rule.addBoolFragment(new BoolFragment("and"));
            }
            m_rule.getBoolFragment().addFragment(f);
        }
    }

    private static boolean isAnd(BoolFragment b) {
        // A missing operator counts as "and".
        return b.getOperator() == null || b.getOperator().trim().equalsIgnoreCase("and");
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals("boolop")) {
            m_boolOpStack.pop();
        } else if (qName.equals("expansionaction")) {
            // Clearing the open expansionaction makes a later stray actionitem fail.
            m_expansion = null;
        } else if (qName.equals("rule")) {
            try {
                // Translation waits for the end tag, when every child is collected. Any
                // RuntimeException is rethrown as a SAXException naming the rule, which stops the
                // parse.
                makeRule(m_outputWriter, m_currentItem, m_rulesList, m_outerClassName, m_rule,
                         condition(m_rule.getBoolFragment()), actions());
            } catch (RuntimeException e) {
                throw new SAXException("Failed translating rule " + m_rule.getRuleName() + ": " + e, e);
            }
            // Restoring the parent handler lets it receive the events after this rule.
            if (m_parser != null) {
                m_parser.setContentHandler(m_parentHandler);
            }
        }
    }

    /**
     * The Java expression of a condition.
     */
    private String condition(Fragment f) {
        // A rule with no fragments always fires its condition as true.
        if (f == null) {
            return "true";
        }
        if (f instanceof RelationalFragment) {
            RelationalFragment r = (RelationalFragment) f;
            // Every part of the comparison is passed as a quoted string; null parts become the
            // literal null.
            return "test(" + r.getNegated() + ", " + quote(r.getLeftFunc()) + ", " + quote(r.getLeftProp()) + ", "
                + quote(r.getRelationalOperator()) + ", " + quote(r.getRightFunc()) + ", " + quote(r.getRightProp()) + ", "
                + r.getNullReturn() + ")";
        }
        BoolFragment b = (BoolFragment) f;
        // A null operator means "and". Every operator other than "or" joins with &&, including
        // "not", so not(a, b) renders as "!(a && b)".
        String op = b.getOperator() == null ? "and" : b.getOperator().trim().toLowerCase();
        ArrayList children = b.getFragments();
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) {
                joined.append(op.equals("or") ? " || " : " && ");
            }
            joined.append(condition((Fragment) children.get(i)));
        }
        // An empty boolop renders as "true", so an empty "not" renders as "!true".
        String expr = children.size() == 0 ? "true" : "(" + joined + ")";
        if (op.equals("not")) {
            expr = "!" + expr;
        }
        // The body is passed as a lambda. The fourth argument is true for every operator but "or",
        // so foreach="parts" bind="p" with "and" renders as forEach("parts", "p", false, true, ()
        // -> (...)).
        if (b.getForeach() != null) {
            expr = "forEach(" + quote(b.getForeach()) + ", " + quote(b.getBind()) + ", " + b.getEverywhere() + ", "
                + !op.equals("or") + ", () -> " + expr + ")";
        }
        return expr;
    }

    /**
     * The Java statements of the rule's actions; an action whose formula does not translate is
     * logged and left out.
     */
    private String actions() {
        // Statements follow document order and are indented twelve spaces to fit inside the method
        // body writeRule prints.
        StringBuffer ret = new StringBuffer();
        ArrayList all = m_actions.getActions();
        for (int i = 0; i < all.size(); i++) {
            Object a = all.get(i);
            if (a instanceof ModelExpansionAction) {
                ModelExpansionAction ea = (ModelExpansionAction) a;
                String value = null;
                // The formula's value goes into a local v<i>, named by the action's index so it is
                // unique in the method. If the formula fails, the whole expansion action is
                // skipped.
                if (ea.getFormula() != null && ea.getFormula().trim().length() > 0) {
                    value = formula(ea.getFormula());
                    if (value == null) {
                        continue;
                    }
                    ret.append("            double v").append(i).append(" = ").append(value).append(";\n");
                }
                ArrayList items = ea.getExpansions();
                for (int j = 0; j < items.size(); j++) {
                    ModelExpansion e = (ModelExpansion) items.get(j);
                    // A blank quantity means 1.0; a bad quantity skips only that item.
                    String qty = e.getQuantity() == null || e.getQuantity().trim().length() == 0 ? "1.0" : formula(e.getQuantity());
                    if (qty == null) {
                        continue;
                    }
                    ret.append("            ");
                    // The range guard appears only when there is a formula. With min 2 and max 5
                    // this emits "if (v0 >= 2 && v0 <= 5) expand(1.0, \"Wheel\");".
                    if (value != null) {
                        ret.append("if (v").append(i).append(" >= ").append(e.getMinValue()).append(" && v").append(i)
                           .append(" <= ").append(e.getMaxValue()).append(") ");
                    }
                    ret.append("expand(").append(qty).append(", ").append(quote(e.getItem())).append(");\n");
                }
            } else if (a instanceof ModelMessageAction) {
                ModelMessageAction ma = (ModelMessageAction) a;
                ret.append("            message(").append(ma.getMessageType()).append(", ").append(quote(ma.getMessage())).append(");\n");
            } else if (a instanceof AssignmentAction) {
                AssignmentAction aa = (AssignmentAction) a;
                // A leading '=' is dropped. Text wrapped in single quotes is then assigned as a
                // string, so "='red'" with no item attribute becomes assign("color", null, "red").
                String f = aa.m_formula == null ? "" : aa.m_formula.trim();
                if (f.startsWith("=")) {
                    f = f.substring(1).trim();
                }
                if (f.length() >= 2 && f.startsWith("'") && f.endsWith("'")) {
                    ret.append("            assign(").append(quote(aa.m_propName)).append(", ").append(quote(aa.m_item))
                       .append(", ").append(quote(f.substring(1, f.length() - 1))).append(");\n");
                } else {
                    // A numeric assignment takes five arguments: property, item, value, formula
                    // text, and a flag that is true when the property's ConfigProperty type is 6.
                    // This matches FormulaTranslator.emitFormula.
                    String value = formula(f);
                    if (value == null) {
                        continue;
                    }
                    ConfigProperty def = m_propertyMap == null ? null : (ConfigProperty) m_propertyMap.get(aa.m_propName);
                    ret.append("            assign(").append(quote(aa.m_propName)).append(", ").append(quote(aa.m_item))
                       .append(", ").append(value).append(", ").append(quote(f)).append(", ")
                       .append(def != null && def.getType() == 6).append(");\n");
                }
            } else if (a instanceof StopAction) {
                ret.append("            stop();\n");
            }
        }
        return ret.toString();
    }

    /**
     * Translates without checking property names and logs failures with the rule name; the caller
     * skips the action when this returns null.
     */
    private String formula(String formula) {
        ArrayList errors = new ArrayList();
        String ret = FormulaTranslator.toJava(formula, errors, null);
        if (ret == null) {
            log.error("Rule " + m_rule.getRuleName() + ": formula '" + formula + "' is not valid: " + errors);
        }
        return ret;
    }

    /**
     * Writes the rule's class unless a rule of the same name was already written, and attaches a
     * proxy for it to the item.
     */
    static synchronized void makeRule(PrintWriter out, IItemBean item, ArrayList rulesList, String outerClassName,
                                      ModelRule rule, String condition, String actions) {
        // Reuses the index of the first earlier proxy with the same rule name.
        int index = -1;
        for (int i = 0; i < rulesList.size() && index < 0; i++) {
            RuleProxy rp = (RuleProxy) rulesList.get(i);
            if (rp.getRuleName() != null && rp.getRuleName().equals(rule.getRuleName())) {
                index = rp.getRuleIndex();
            }
        }
        if (index < 0) {
            // A new index is the list size before appending. Reused rules also append proxies, so
            // indices skip: rules A, A, B give r0, r0 and r2. Class names stay unique because the
            // list only grows.
            index = rulesList.size();
            // With a null writer no source is written, but the proxy is still attached.
            if (out != null) {
                writeRule(out, "r" + index, rule, condition, actions);
            }
        }
        // outer$rN is the Java binary name of the nested class writeRule emits.
        RuleProxy proxy = new RuleProxy(outerClassName + "$r" + index, rule.getRuleName(), index);
        // The proxy takes this call's attributes even when it reuses an earlier class.
        proxy.setAttributes(rule.getFiringPhase(), rule.getClassification(), rule.getPriority(),
                            rule.getStartDate(), rule.getEndDate());
        proxy.setCurrentItem(item);
        rulesList.add(proxy);
        item.addRule(proxy);
    }

    /**
     * Every getter returns a literal copied from the rule, with a null firing phase or
     * classification printed as an empty string. clone() returns a fresh instance of the same
     * generated class.
     */
    private static void writeRule(PrintWriter out, String className, ModelRule rule, String condition, String actions) {
        out.println("    public static class " + className + " extends ConfigRule {");
        out.println("        public String getRuleName() { return " + quote(rule.getRuleName()) + "; }");
        out.println("        public String getFiringPhase() { return " + quote(rule.getFiringPhase() == null ? "" : rule.getFiringPhase()) + "; }");
        out.println("        public String getClassification() { return " + quote(rule.getClassification() == null ? "" : rule.getClassification()) + "; }");
        out.println("        public long getPriority() { return " + rule.getPriority() + "L; }");
        out.println("        protected boolean getTrigger() { return " + rule.getFiringOnSuccess() + "; }");
        out.println("        public Object clone() { return new " + className + "(); }");
        out.println("        protected boolean condition() throws Exception {");
        out.println("            return " + condition + ";");
        out.println("        }");
        out.println("        protected void actions() throws Exception {");
        // The actions text already carries its own indentation and newlines.
        out.print(actions);
        out.println("        }");
        out.println("    }");
        out.println();
    }

    /**
     * A Java string literal of the text ("null" for null).
     */
    static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuffer ret = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') {
                ret.append('\\').append(ch);
            } else if (ch == '\n') {
                ret.append("\\n");
            } else if (ch == '\r') {
                ret.append("\\r");
            } else if (ch == '\t') {
                ret.append("\\t");
            } else if (ch < 32 || ch > 126) {
                String hex = Integer.toHexString(ch);
                ret.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                ret.append(ch);
            }
        }
        return ret.append('"').toString();
    }

    /**
     * Sets a property of an item (the current one when no item is named) to a formula's value.
     */
    private static class AssignmentAction implements ModelAction {
        /**
         * These fields are package-visible so actions() can read them directly.
         */
        String m_propName;
        String m_item;
        String m_formula;

        AssignmentAction(String propName, String item, String formula) {
            m_propName = propName;
            m_item = item;
            m_formula = formula;
        }

        public int getType() {
            return 2;
        }

        public void printData() {
            log.debug(" <AssignmentAction " + m_item + "." + m_propName + "=" + m_formula + "/>");
        }
    }

    /**
     * Stops the firing of further rules.
     */
    private static class StopAction implements ModelAction {
        public int getType() {
            return 3;
        }

        public void printData() {
            log.debug(" <StopAction/>");
        }
    }
}
