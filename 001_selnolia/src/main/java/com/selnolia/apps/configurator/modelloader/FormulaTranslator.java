/*
 * Turns a formula string into Java source text. tokenize splits it into NUMBER, WORD, STRING and
 * DELIMITER tokens with 1-based columns. The nested Parser then walks the tokens by recursive
 * descent: expr handles + and -, term handles * / %, factor handles unary signs, and primary
 * handles numbers, parentheses, property reads and calls, building the output text as it goes. All
 * errors go to one caller-supplied list of RuleSyntaxError; once that list has an entry the parser
 * stops consuming tokens and toJava returns null. checkFormulaSyntax runs the same path only to
 * collect errors. emitFormula uses the fields set by the full constructor to wrap the expression
 * in an assign(...) action and passes it to RuleMaker.makeRule.
 */
package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.IFormulaTranslator;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.RuleSyntaxError;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.model.ModelRule;
import com.selnolia.apps.configurator.util.Token;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Translates configurator formulas into Java expressions of type double, and a model's
 * &lt;formula name value&gt; elements into rules that assign the formula's value to the item's
 * property.
 * <p>
 * A formula is numbers, property names, + - * / %, parentheses and functions. A property name is
 * a word (letters, digits, '_', '.', ':') or text in double quotes; a name without a path is the
 * current item's property, ".x" is relative to it and "*.x" to the model root. Functions are the
 * date functions of DateFunctions (addDay(date, n) ... getCurrentDate()), abs, round, floor,
 * ceil, min and max, and otherwise a rule function handler called with the text between the
 * parentheses, such as sum(price).
 */
public class FormulaTranslator implements IFormulaTranslator {

    private static final Logger log = LogManager.getLogger(FormulaTranslator.class);

    /**
     * Name of each function with a fixed translation, lower case, to its Java method and number
     * of arguments.
     */
    private static final HashMap FUNCTIONS = new HashMap();

    static {
        // These twelve date functions each take two arguments. Each is stored under its
        // lower-cased name and mapped to the original camel-case method. For example, "addDay"
        // becomes the key "addday" with the value {"DateFunctions.addDay", 2}.
        String[] dates2 = { "addMonth", "addWeek", "addDay", "addYear", "daysBetween", "weeksBetween",
                            "weeksBetweenDaysRemainder", "monthsBetween", "monthsBetweenDaysRemainder",
                            "yearsBetween", "yearsBetweenMonthsRemainder", "yearsBetweenDaysRemainder" };
        for (int i = 0; i < dates2.length; i++) {
            // Lower-casing with Locale.ENGLISH keeps keys the same under any default locale, for
            // example where 'I' would not lower-case to 'i'. This matches the lower-cased lookup
            // in function(), so calls are matched regardless of case.
            FUNCTIONS.put(dates2[i].toLowerCase(Locale.ENGLISH), new Object[] { "DateFunctions." + dates2[i], new Integer(2) });
        }
        // Takes zero arguments, so only getCurrentDate() with empty parentheses passes the arity
        // check.
        FUNCTIONS.put("getcurrentdate", new Object[] { "DateFunctions.getCurrentDate", new Integer(0) });
        FUNCTIONS.put("abs", new Object[] { "Math.abs", new Integer(1) });
        // Math.round(double) returns a long. The cast makes the emitted call yield a double like
        // every other part of the expression.
        FUNCTIONS.put("round", new Object[] { "(double)Math.round", new Integer(1) });
        FUNCTIONS.put("floor", new Object[] { "Math.floor", new Integer(1) });
        FUNCTIONS.put("ceil", new Object[] { "Math.ceil", new Integer(1) });
        // min and max take exactly two arguments; Math.min and Math.max pick their double
        // overloads because every translated operand is a double.
        FUNCTIONS.put("min", new Object[] { "Math.min", new Integer(2) });
        FUNCTIONS.put("max", new Object[] { "Math.max", new Integer(2) });
    }

    /**
     * These five fields are set only by the full constructor and are read only by emitFormula;
     * toJava, tokenize and checkFormulaSyntax do not use them.
     */
    private PrintWriter m_outputWriter = null;
    private IItemBean m_currentItem = null;
    private ArrayList m_rulesList = null;
    private String m_outerClassName = null;
    /**
     * Maps a property name to its ConfigProperty; emitFormula reads it only to decide the last
     * argument of assign.
     */
    private HashMap m_propertyMap = null;

    /**
     * For checking formulas only.
     */
    public FormulaTranslator() {
    }

    /**
     * Stores the writer, item, shared rule list and outer class name so emitFormula can hand the
     * same values to RuleMaker.makeRule.
     */
    public FormulaTranslator(PrintWriter outputWriter, IItemBean currentItem, ArrayList rulesList,
                             String outerClassName, Attributes attributes, HashMap propertyMap) {
        m_outputWriter = outputWriter;
        m_currentItem = currentItem;
        m_rulesList = rulesList;
        m_outerClassName = outerClassName;
        m_propertyMap = propertyMap;
    }

    /**
     * Emits a rule that sets the current item's property to the formula's value (a date when the
     * model declares the property as one) and attaches it to the item. A formula that does not
     * parse is logged and left out.
     */
    public void emitFormula(String name, String formula) {
        // Only one leading '=' is removed, so "=price*2" is translated as "price*2".
        if (formula != null && formula.startsWith("=")) {
            formula = formula.substring(1);
        }
        ArrayList errors = new ArrayList();
        // A null map means property names are not checked against the model here.
        String expr = toJava(formula, errors, null);
        if (expr == null) {
            // On error nothing is written and no rule is attached to the item.
            log.error("Formula for " + m_currentItem.getFullName() + "." + name + " is not valid: " + errors);
            return;
        }
        // The flag passed as assign's last argument is true only when the map has an entry for the
        // name whose type is 6; it is false when there is no map or no entry.
        ConfigProperty def = m_propertyMap == null ? null : (ConfigProperty) m_propertyMap.get(name);
        boolean isDate = def != null && def.getType() == 6;
        // The name takes the form "formula Car.Engine.weight". makeRule reuses a class already
        // written under the same name instead of writing another one.
        String ruleName = "formula " + m_currentItem.getFullName() + "." + name;
        // Arguments follow RuleMaker's use of ModelRule: an empty firing phase, trigger true, 0
        // for both unbounded dates, an empty classification, and priority 50, which is RuleMaker's
        // default.
        ModelRule rule = new ModelRule(ruleName, "", true, 0L, 0L, "", 50L);
        // The empty item string targets the current item. The original formula text is passed as a
        // string beside its compiled value.
        String actions = "            assign(" + RuleMaker.quote(name) + ", \"\", " + expr + ", "
            + RuleMaker.quote(formula) + ", " + isDate + ");\n";
        // The condition is the literal "true", so the generated rule's condition always holds.
        RuleMaker.makeRule(m_outputWriter, m_currentItem, m_rulesList, m_outerClassName, rule, "true", actions);
    }

    /**
     * Returns null when the formula is valid, otherwise the list of errors.
     */
    public ArrayList checkFormulaSyntax(Map properties, String formula) {
        ArrayList errors = new ArrayList();
        // A null map is replaced by an empty one so names are still checked; with an empty map
        // every bare property name is reported as unknown. Names inside handler calls such as
        // sum(x) are never checked.
        toJava(formula, errors, properties == null ? new HashMap() : properties);
        return errors.size() == 0 ? null : errors;
    }

    /**
     * The Java expression of a formula, or null when it has errors, which are added to the list.
     * @param knownProperties when given, property names must be among its keys
     */
    public static String toJava(String formula, ArrayList errors, Map knownProperties) {
        // A null, empty or whitespace-only formula yields one error at column 1.
        if (formula == null || formula.trim().length() == 0) {
            errors.add(new RuleSyntaxError("Empty formula", 1, 1, ""));
            return null;
        }
        // The Parser constructor tokenizes right away, so tokenizer errors are already in the list
        // when parse() runs.
        Parser p = new Parser(formula, errors, knownProperties);
        String ret = p.parse();
        // Any error, from the tokenizer or the parser, discards the partly built text.
        return errors.size() == 0 ? ret : null;
    }

    /**
     * Splits a formula into tokens.
     */
    static ArrayList tokenize(String text, ArrayList errors) {
        ArrayList ret = new ArrayList();
        int i = 0;
        int len = text.length();
        while (i < len) {
            char ch = text.charAt(i);
            int start = i;
            // Whitespace only separates tokens and is never kept.
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (Character.isDigit(ch) || (ch == '.' && i + 1 < len && Character.isDigit(text.charAt(i + 1)))) {
                while (i < len && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                // An exponent is taken only when digits follow it, as in "2e5" or "2E-3". In "2e"
                // the 'e' is left behind and starts a WORD token.
                if (i < len && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < len && (text.charAt(j) == '+' || text.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < len && Character.isDigit(text.charAt(j))) {
                        i = j;
                        while (i < len && Character.isDigit(text.charAt(i))) {
                            i++;
                        }
                    }
                }
                ret.add(new Token(Token.NUMBER, text.substring(start, i), start + 1));
            } else if (ch == '"' || ch == '\'') {
                // There is no escape character; the next quote of the same kind closes the text.
                // An unclosed quote stops tokenizing and returns the tokens found so far.
                int end = text.indexOf(ch, i + 1);
                if (end < 0) {
                    errors.add(new RuleSyntaxError("Missing closing quote", 1, start + 1, text.substring(start)));
                    return ret;
                }
                // Double-quoted text becomes a WORD, so a property name may contain spaces, as in
                // "unit price". Single-quoted text becomes a STRING, which primary rejects as an
                // unexpected token.
                ret.add(new Token(ch == '"' ? Token.WORD : Token.STRING, text.substring(i + 1, end), start + 1));
                i = end + 1;
            } else if (isWordStart(ch) || (ch == '*' && i + 1 < len && text.charAt(i + 1) == '.'
                                           && i + 2 < len && isWordStart(text.charAt(i + 2)))) {
                i++;
                // After the first character a word may also contain digits and ':', so
                // "Engine.power" is a single token.
                while (i < len && isWordPart(text.charAt(i))) {
                    i++;
                }
                ret.add(new Token(Token.WORD, text.substring(start, i), start + 1));
            } else if ("+-*/%(),".indexOf(ch) >= 0) {
                ret.add(new Token(Token.DELIMITER, String.valueOf(ch), start + 1));
                i++;
            } else {
                // Scanning continues after a bad character, so every bad character in the formula
                // is reported.
                errors.add(new RuleSyntaxError("Unexpected character", 1, start + 1, String.valueOf(ch)));
                i++;
            }
        }
        return ret;
    }

    private static boolean isWordStart(char ch) {
        return Character.isLetter(ch) || ch == '_' || ch == '.';
    }

    private static boolean isWordPart(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '.' || ch == ':';
    }

    /**
     * Recursive descent over the tokens of one formula.
     */
    private static class Parser {
        private String m_text;
        private ArrayList m_tokens;
        private ArrayList m_errors;
        private Map m_known;
        /**
         * Index of the next unread token; each parse method advances it past what it consumes.
         */
        private int m_pos = 0;

        Parser(String text, ArrayList errors, Map known) {
            m_text = text;
            m_errors = errors;
            m_known = known;
            m_tokens = tokenize(text, errors);
        }

        String parse() {
            // Tokenizer errors skip parsing entirely.
            if (m_errors.size() > 0) {
                return null;
            }
            String ret = expr();
            // Tokens left over after a complete expression are an error; "1 2" parses 1, then
            // reports "Unexpected token" at "2".
            if (m_errors.size() == 0 && m_pos < m_tokens.size()) {
                error("Unexpected token", peek());
            }
            return ret;
        }

        private Token peek() {
            return m_pos < m_tokens.size() ? (Token) m_tokens.get(m_pos) : null;
        }

        private boolean isDelimiter(Token t, String value) {
            return t != null && t.GetTokenType() == Token.DELIMITER && t.getValue().equals(value);
        }

        /**
         * A null token means the input ran out, so the error points one column past the end of the
         * text.
         */
        private void error(String message, Token t) {
            if (t == null) {
                m_errors.add(new RuleSyntaxError(message + " at end of formula", 1, m_text.length() + 1, ""));
            } else {
                m_errors.add(new RuleSyntaxError(message, 1, t.getPosition(), t.getValue()));
            }
        }

        /**
         * Handles left-associative + and -, copied into the output with surrounding spaces. Java
         * uses the same precedence and associativity, so "a-b+c" keeps its meaning.
         */
        private String expr() {
            StringBuffer ret = new StringBuffer(term());
            Token t;
            // Checking the error count stops the loop after the first error instead of consuming
            // more tokens.
            while (m_errors.size() == 0 && ((t = peek()) != null) && (isDelimiter(t, "+") || isDelimiter(t, "-"))) {
                m_pos++;
                ret.append(" ").append(t.getValue()).append(" ").append(term());
            }
            return ret.toString();
        }

        private String term() {
            StringBuffer ret = new StringBuffer(factor());
            Token t;
            // '%' becomes Java's remainder on doubles, so 7 % 2.5 gives 2.0.
            while (m_errors.size() == 0 && ((t = peek()) != null)
                   && (isDelimiter(t, "*") || isDelimiter(t, "/") || isDelimiter(t, "%"))) {
                m_pos++;
                ret.append(" ").append(t.getValue()).append(" ").append(factor());
            }
            return ret.toString();
        }

        /**
         * A unary sign is wrapped in parentheses, so "1 - -2" becomes "1.0 - (-2.0)" rather than
         * the Java decrement "--".
         */
        private String factor() {
            Token t = peek();
            if (isDelimiter(t, "-") || isDelimiter(t, "+")) {
                m_pos++;
                return "(" + t.getValue() + factor() + ")";
            }
            return primary();
        }

        /**
         * On error this returns "0" only so the caller can keep building text; toJava discards the
         * result.
         */
        private String primary() {
            Token t = peek();
            if (t == null) {
                error("Missing operand", null);
                return "0";
            }
            // The token is consumed before its type is checked, so an error token is skipped
            // rather than read again.
            m_pos++;
            if (t.GetTokenType() == Token.NUMBER) {
                try {
                    // Re-printing through Double.toString always gives a double literal, so "7/2"
                    // becomes "7.0 / 2.0" (3.5, not 3) and "1e3" becomes "1000.0".
                    return Double.toString(Double.parseDouble(t.getValue()));
                } catch (NumberFormatException e) {
                    error("Bad number", t);
                    return "0";
                }
            }
            if (isDelimiter(t, "(")) {
                String inner = expr();
                if (!isDelimiter(peek(), ")")) {
                    error("Missing ')'", peek());
                    return "0";
                }
                m_pos++;
                return "(" + inner + ")";
            }
            // A WORD directly followed by "(" is a call; any other WORD is a property read,
            // emitted as num("name").
            if (t.GetTokenType() == Token.WORD) {
                if (isDelimiter(peek(), "(")) {
                    return function(t);
                }
                checkProperty(t);
                return "num(" + RuleMaker.quote(t.getValue()) + ")";
            }
            error("Unexpected token", t);
            return "0";
        }

        /**
         * A name is accepted when it is a key of the map or when its part after the last '.' is a
         * key. For example, "Engine.power" and "*.power" both pass when "power" is known.
         */
        private void checkProperty(Token t) {
            if (m_known == null) {
                return;
            }
            String name = t.getValue();
            if (!m_known.containsKey(name)) {
                int idx = name.lastIndexOf('.');
                if (idx < 0 || !m_known.containsKey(name.substring(idx + 1))) {
                    error("Unknown property", t);
                }
            }
        }

        private String function(Token name) {
            // Consumes the "(" that primary saw by peeking.
            m_pos++; // '('
            Object[] fixed = (Object[]) FUNCTIONS.get(name.getValue().toLowerCase(Locale.ENGLISH));
            if (fixed != null) {
                int arity = ((Integer) fixed[1]).intValue();
                ArrayList args = new ArrayList();
                // An immediate ")" leaves the argument list empty, which the arity check accepts
                // only for getCurrentDate.
                if (!isDelimiter(peek(), ")")) {
                    args.add(expr());
                    while (m_errors.size() == 0 && isDelimiter(peek(), ",")) {
                        m_pos++;
                        args.add(expr());
                    }
                }
                if (m_errors.size() > 0) {
                    return "0";
                }
                if (!isDelimiter(peek(), ")")) {
                    error("Missing ')'", peek());
                    return "0";
                }
                m_pos++;
                // Arity is checked after the closing parenthesis, and the error points at the
                // function name; "min(1)" reports "Function takes 2 argument(s)".
                if (args.size() != arity) {
                    error("Function takes " + arity + " argument(s)", name);
                    return "0";
                }
                // Joins the translated arguments. For example, "round(price)" becomes
                // "(double)Math.round(num(\"price\"))".
                StringBuffer ret = new StringBuffer((String) fixed[0]).append("(");
                for (int i = 0; i < args.size(); i++) {
                    ret.append(i > 0 ? ", " : "").append(args.get(i));
                }
                return ret.append(")").toString();
            }
            // a rule function handler gets the text between the parentheses
            int depth = 1;
            // Collects the raw token values between the parentheses with no separators. Whitespace
            // and quote marks are lost, so sum( a + 2 ) passes "a+2" and sum("unit price") passes
            // "unit price".
            StringBuffer arg = new StringBuffer();
            while (m_pos < m_tokens.size()) {
                // Tokens are consumed without being translated or checked, and depth tracks nested
                // parentheses.
                Token t = (Token) m_tokens.get(m_pos++);
                if (isDelimiter(t, "(")) {
                    depth++;
                } else if (isDelimiter(t, ")") && --depth == 0) {
                    // The handler name is lower-cased, so SUM(x) and sum(x) produce the same
                    // fn("sum", "x") call.
                    return "fn(" + RuleMaker.quote(name.getValue().toLowerCase(Locale.ENGLISH)) + ", "
                        + RuleMaker.quote(arg.toString()) + ")";
                }
                arg.append(t.getValue());
            }
            // The tokens ran out before the matching ")".
            error("Missing ')'", null);
            return "0";
        }
    }
}
