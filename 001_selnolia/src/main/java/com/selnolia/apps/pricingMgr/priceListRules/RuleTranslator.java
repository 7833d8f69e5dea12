package com.selnolia.apps.pricingMgr.priceListRules;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the Java source of one price list rule: a static nested class of the rule container
 * extending AbstractPriceListRule. Its fire() tests the rule's condition (the boolean operators and
 * comparisons of the rule file) and, when the result equals the rule's trigger, performs its
 * actions: an assignment action makes the price list available (state property includePriceList
 * "true") and a stop action stops the firing of the remaining rules.
 */
public class RuleTranslator {

  private static final Logger LOG = LogManager.getLogger(RuleTranslator.class);

  /** The relational operators by code (ConditionDetailController.RULEFRAG_OP), for rule files giving a number. */
  private static final String[] OPERATORS = { "=", ">", "<", ">=", "<=", "!=", "in", "not in", "contains" };

  private String m_ruleName;
  private PriceListRule m_rule;
  private PrintWriter m_out;
  private HashMap m_propertyMap = new HashMap();
  private Hashtable m_results = new Hashtable();

  /**
   * @param ruleName the name of the class to write (r and the rule's index)
   */
  public RuleTranslator(String ruleName, PriceListRule rule, PrintWriter out) {
    m_ruleName = ruleName;
    m_rule = rule;
    m_out = out;
  }

  /**
   * Property name to PriceListRuleProperty; a comparison on a property of the map takes the
   * property's name.
   */
  public void setPropertyMap(HashMap propertyMap) {
    m_propertyMap = (propertyMap == null) ? new HashMap() : propertyMap;
  }

  /**
   * @return the RESULT1(x)/RESULT2(x) entries of the rule ("func::prop" texts), none for these
   *         rules
   */
  public Hashtable getResults() {
    return m_results;
  }

  public void translateRule() throws RuleTranslationException {
    if (m_rule == null) {
      throw new RuleTranslationException("No rule to translate for " + m_ruleName);
    }
    String condition = (m_rule.getBoolFragment() == null) ? "true" : translate(m_rule.getBoolFragment());
    StringBuffer src = new StringBuffer();
    src.append("    public static class ").append(m_ruleName).append(" extends AbstractPriceListRule {\n");
    src.append("        public ").append(m_ruleName).append("() {\n");
    src.append("            results = new Hashtable();\n");
    src.append("        }\n");
    src.append("        public String getRuleName() {\n");
    src.append("            return ").append(literal(m_rule.getRuleName())).append(";\n");
    src.append("        }\n");
    src.append("        public long getStartDate() {\n");
    src.append("            return ").append(m_rule.getStartDate()).append("L;\n");
    src.append("        }\n");
    src.append("        public long getEndDate() {\n");
    src.append("            return ").append(m_rule.getEndDate()).append("L;\n");
    src.append("        }\n");
    src.append("        public Object clone() {\n");
    src.append("            ").append(m_ruleName).append(" ret = new ").append(m_ruleName).append("();\n");
    src.append("            ret.setResults(results);\n");
    src.append("            return ret;\n");
    src.append("        }\n");
    src.append("        public boolean fire() throws Exception {\n");
    src.append("            boolean condition = ").append(condition).append(";\n");
    src.append("            if (condition != ").append(m_rule.getFiringOnSuccess()).append(") {\n");
    src.append("                return false;\n");
    src.append("            }\n");
    appendActions(src);
    src.append("            return true;\n");
    src.append("        }\n");
    src.append("    }\n");
    m_out.print(src.toString());
    m_out.flush();
    if (LOG.isDebugEnabled()) {
      LOG.debug("translated rule " + m_rule.getRuleName() + " as " + m_ruleName + ": " + condition);
    }
  }

  private void appendActions(StringBuffer src) {
    PriceListActions actions = m_rule.getActions();
    if (actions == null) {
      return;
    }
    ArrayList list = actions.getActions();
    for (int i = 0; i < list.size(); i++) {
      PriceListAction action = (PriceListAction) list.get(i);
      if (action instanceof PriceListAssignmentAction) {
        // The price list is made available when the action names the price list being tested.
        Long key = ((PriceListAssignmentAction) action).getPriceListKey();
        src.append("            {\n");
        src.append("                IProperty key = m_state.getProperty(\"priceListKey\");\n");
        src.append("                if (").append(key == null ? "true"
            : "key == null || key.getValue() == null || ((Number) key.getValue()).longValue() == " + key + "L").append(") {\n");
        src.append("                    IProperty include = m_state.getProperty(\"includePriceList\");\n");
        src.append("                    if (include == null) {\n");
        src.append("                        m_state.add(null, new RuleEngineProperty(\"includePriceList\", \"true\", 0), 1);\n");
        src.append("                    } else {\n");
        src.append("                        include.setValue(\"true\");\n");
        src.append("                    }\n");
        src.append("                }\n");
        src.append("            }\n");
      } else if (action instanceof PriceListStopAction) {
        src.append("            m_state.setStopFiring(true);\n");
      }
    }
  }

  private String translate(Fragment fragment) throws RuleTranslationException {
    if (fragment instanceof BoolFragment) {
      BoolFragment bool = (BoolFragment) fragment;
      String op = (bool.getOperator() == null) ? "and" : bool.getOperator().trim().toLowerCase();
      boolean or = op.equals("or") || op.equals("1") || op.equals("or not") || op.equals("ornot") || op.equals("3");
      boolean not = op.endsWith("not") || op.equals("2") || op.equals("3");
      ArrayList children = bool.getFragments();
      StringBuffer expr = new StringBuffer();
      if (children.size() == 0) {
        expr.append(or ? "false" : "true");
      }
      for (int i = 0; i < children.size(); i++) {
        if (i > 0) {
          expr.append(or ? " || " : " && ");
        }
        expr.append(translate((Fragment) children.get(i)));
      }
      return (not ? "!(" : "(") + expr + ")";
    }
    if (fragment instanceof RelationalFragment) {
      RelationalFragment rel = (RelationalFragment) fragment;
      return "test(" + rel.getNegateFragment() + ", " + literal(rel.getLeftFunc()) + ", " + literal(propertyName(rel.getLeftProp()))
          + ", " + literal(operator(rel.getRelationalOperator())) + ", " + literal(rel.getRightFunc()) + ", "
          + literal(propertyName(rel.getRightProp())) + ", " + nullReturn(rel.getNullAction()) + ")";
    }
    throw new RuleTranslationException("Unknown fragment in rule " + m_rule.getRuleName());
  }

  private String propertyName(String prop) {
    PriceListRuleProperty property = (prop == null) ? null : (PriceListRuleProperty) m_propertyMap.get(prop);
    return (property == null) ? prop : property.getName();
  }

  private static String operator(String op) throws RuleTranslationException {
    if (op == null) {
      throw new RuleTranslationException("Comparison without operator");
    }
    String trimmed = op.trim();
    try {
      int index = Integer.parseInt(trimmed);
      if (index >= 0 && index < OPERATORS.length) {
        return OPERATORS[index];
      }
      throw new RuleTranslationException("Unknown operator " + op);
    } catch (NumberFormatException e) {
      return trimmed;
    }
  }

  /**
   * The null actions "rule is true" (0) and "fragment is true" (2) make a comparison with a null
   * side true, the others false.
   */
  private static boolean nullReturn(String nullAction) {
    if (nullAction == null) {
      return false;
    }
    String s = nullAction.trim().toLowerCase();
    return s.equals("0") || s.equals("2") || s.equals("true") || s.endsWith("is true");
  }

  private static String literal(String s) {
    if (s == null) {
      return "null";
    }
    StringBuffer buf = new StringBuffer("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') {
        buf.append('\\').append(c);
      } else if (c < 0x20) {
        String oct = Integer.toOctalString(c);
        buf.append('\\').append("000".substring(oct.length())).append(oct);
      } else if (c > 0x7e) {
        String hex = Integer.toHexString(c);
        buf.append("\\u").append("0000".substring(hex.length())).append(hex);
      } else {
        buf.append(c);
      }
    }
    return buf.append('"').toString();
  }
}
