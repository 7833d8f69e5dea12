/*
 * Evaluates one rule condition of the form [not] leftFunc(leftProp) op rightFunc(rightProp) for
 * rules built on AbstractConfigRule. Each side is one of three kinds: "value", which expands to
 * every matching property held in m_state; "literal", whose text is converted to the type of the
 * other side; or any other name, which is handed to callFunction. Pairs of operands go to the
 * four-argument test, and the condition holds as soon as one pair passes. When a "value" side
 * finds no properties, nullReturn decides instead. Progress is logged to m_state's log, when it
 * has one, and to log4j.
 */
package com.selnolia.apps.configurator.rules;

import com.selnolia.api.appservices.rulesEngine.IValue;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.apps.configurator.model.ConfigValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class OldConfigRule extends AbstractConfigRule {

    private static final Logger log  = LogManager.getLogger( OldConfigRule.class );

    protected boolean test(boolean negate, String leftFunc, String leftProp, String op, String rightFunc, String rightProp, boolean nullReturn) {
        // ret starts equal to negate and flips to !negate on the first pair that passes, which
        // also ends the loops. With negate false this means "some pair matches"; with negate true
        // ret starts true and turns false on a match, i.e. "no pair matches". E.g. two left values
        // and three right values give up to six pair tests.
        boolean ret = negate;
        String logString = null;
        String strNot = negate ? "not " : "";

        String logMessage = strNot + leftFunc + "(" + leftProp + ") " + op + rightFunc + "(" + rightProp + ") [nullreturn=" + nullReturn + "]";
        log.debug( "RULE " + getRuleName() + " TESTING: " + logMessage );

        if (m_state.getLog() != null) {
            m_state.log("       TESTING: " +
                         strNot + leftFunc + "(" + leftProp + ") " +
                         op + rightFunc + "(" + rightProp + ") [nullreturn=" +
                         nullReturn + "]");
        }

        // Both sides are property values, so every left value is tested against every right value.
        if (leftFunc.equalsIgnoreCase("value") && rightFunc.equalsIgnoreCase("value")) {
            int i = 0;
            int j = 0;

            ArrayList leftProps = m_state.getMatchingProperties(leftProp);
            ArrayList rightProps = m_state.getMatchingProperties(rightProp);

            // A list that is non-null but empty runs no test, leaving ret equal to negate; only a
            // null list takes the nullReturn path.
            if (leftProps != null && rightProps != null) {
                // Evaluate each combination of values until one is true
                for(i = 0; (i < leftProps.size()) && ret == negate; i++) {
                    IValue left = (IValue) leftProps.get(i);

                    for(j = 0; (j < rightProps.size()) && ret == negate; j++) {
                        IValue right = (IValue) rightProps.get(j);
                        if(test(left, right, op, nullReturn))
                            ret = !negate;
                    } // for(j)
                } // for(i)
            } else {
                if(leftProps == null && rightProps == null) {
                    if(m_state.getLog() != null)
                        m_state.log("          Neither property found, taking null action");
                } else if(leftProps == null) {
                    if(m_state.getLog() != null)
                        m_state.log("          Left side property not found, taking null action");
                } else if(rightProps == null) {
                    if(m_state.getLog() != null)
                        m_state.log("          Right side property not found, taking null action");
                }

                // Missing properties yield nullReturn, inverted when negated, e.g. nullReturn true
                // with negate true gives false.
                ret = nullReturn;

                if(negate)
                    ret = !ret;
            }
        } else if (leftFunc.equalsIgnoreCase("value")) {

            int i = 0;
            // Evaluate each matching value until one is true
            ArrayList leftProps = m_state.getMatchingProperties(leftProp);
            log.debug(" MATCHING PROPERTIES for " + leftProp + " =  " + leftProps);

            if (leftProps != null) {
                for(i = 0; i < leftProps.size() && ret == negate; i++) {
                    IValue left = (IValue) leftProps.get(i);
                    IValue right = null;

                    // The literal takes the type of the current left value, so it is converted
                    // again for each left value. Types 0 and 2 both give a type 0 string value, 3
                    // an Integer, 1 a Double and 6 a date in milliseconds; any other type leaves
                    // right null.
                    if (rightFunc.equalsIgnoreCase("literal")) {
                        // Convert to the correct value type
                        if(left.getType() == 0
                           || left.getType() == 2) {
                            right = new ConfigValue(rightProp, 0);
                        } else if(left.getType() == 3) {
                            // A literal that does not parse as a number is logged at debug level
                            // and leaves right null, which is then passed to the four-argument
                            // test as is.
                            try {
                                right = new ConfigValue(new Integer(rightProp),
                                                        left.getType());
                            } catch (Exception e) {
                                log.debug("RULE " + getRuleName() + " literal '" + rightProp + "' is not an integer");
                            }
                        } else if(left.getType() == 1) {
                            try {
                                right = new ConfigValue(new Double(rightProp),
                                                        left.getType());
                            } catch (Exception e) {
                                log.debug("RULE " + getRuleName() + " literal '" + rightProp + "' is not a double");
                            }
                        } else if(left.getType() == 6) {
                            // Parse the literal as a date in the locale's pattern.
                            String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
                            // SimpleDateFormat reads upper-case Y as week year and D as day of
                            // year, so both are lowered to calendar year and day of month before
                            // parsing.
                            datePattern = datePattern.replaceAll("Y", "y");
                            datePattern = datePattern.replaceAll("D", "d");
                            SimpleDateFormat df = new SimpleDateFormat(datePattern);
                            try {
                                Date dt = df.parse(rightProp);
                                right = new ConfigValue(new Long(dt.getTime()),
                                                        left.getType());
                            } catch (ParseException e) {
                                // A literal "0" means the epoch
                                if (rightProp.equalsIgnoreCase("0")) {
                                    // Any other text that fails to parse is logged and leaves
                                    // right null.
                                    right = new ConfigValue(new Long(0), left.getType());
                                } else {
                                    log.debug("RULE " + getRuleName() + " literal '" + rightProp + "' is not a date");
                                }
                            }
                        }
                    } else {
                        // A non-literal right side is computed by callFunction, once per left
                        // value and whatever that value's type.
                        right = callFunction(rightFunc, rightProp);
                    }
                    if (test(left, right, op, nullReturn)) {
                        ret = !negate;
                    }
                } // for()
            } else {
                ret = nullReturn;
                if(negate)
                    ret = !ret;
                if(m_state.getLog() != null)
                    m_state.log("          Left side property not found, took NULL action");
            }
        } else if(rightFunc.equalsIgnoreCase("value")) {
            int i = 0;

            // Evaluate each matching value until one is true
            ArrayList rightProps = m_state.getMatchingProperties(rightProp);

            // This branch mirrors the left-value branch with the roles swapped. Here only type 0
            // produces a string literal; any type without a case below leaves left null.
            if(rightProps != null) {
                for(i = 0; (i < rightProps.size()) && ret == negate; i++) {
                    IValue right = (IValue) rightProps.get(i);
                    IValue left = null;

                    if(leftFunc.equalsIgnoreCase("literal")) {
                        // Convert to the correct value type
                        if(right.getType() == 0) {
                            left = new ConfigValue(leftProp, right.getType());
                        } else if(right.getType() == 3) {
                            try {
                                left = new ConfigValue(new Integer(leftProp), right.getType());
                            } catch (Exception e) {
                                log.debug("RULE " + getRuleName() + " literal '" + leftProp + "' is not an integer");
                            }
                        } else if(right.getType() == 1) {
                            try {
                                left = new ConfigValue(new Double(leftProp), right.getType());
                            } catch (Exception e) {
                                log.debug("RULE " + getRuleName() + " literal '" + leftProp + "' is not a double");
                            }
                        } else if(right.getType() == 6) {
                            // Parse the literal as a date in the locale's pattern.
                            String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
                            // As on the other side, the pattern letters are lowered before
                            // SimpleDateFormat parses the literal.
                            datePattern = datePattern.replaceAll("Y", "y");
                            datePattern = datePattern.replaceAll("D", "d");
                            SimpleDateFormat df = new SimpleDateFormat(datePattern);
                            try {
                                Date dt = df.parse(leftProp);
                                left = new ConfigValue(new Long(dt.getTime()), right.getType());
                            } catch (ParseException e) {
                                // A literal "0" means the epoch
				    if (leftProp.equalsIgnoreCase("0"))
                                        left = new ConfigValue(new Long(0), right.getType());
                                    else
                                        left = null;
                            }
                        }
                    } else {
                        left = callFunction(leftFunc, leftProp);
                    }
                    if(test(left, right, op, nullReturn))
                        ret = !negate;
                } // for(i)
            } else {
                ret = nullReturn;
                if(negate)
                    ret = !ret;
                if(m_state.getLog() != null)
                    m_state.log("          Right side property not found, took NULL action");
            }
        } else if (rightFunc.equalsIgnoreCase("literal")) {

            // Neither side is a property value, so the function runs once and no loop is needed. A
            // null result, or a result of type 0 or 2, turns the literal into a type 0 string.
            IValue lhs = callFunction(leftFunc, leftProp);
            IValue rhs = null;

            // Convert to the correct value type
            if(lhs == null ||
	       lhs.getType() == 0 ||
               lhs.getType() == 2) {
                rhs = new ConfigValue(rightProp, 0);
            } else if(lhs.getType() == 3) {
                try {
                    rhs = new ConfigValue(new Integer(rightProp),
                                          3);
                } catch (Exception e) {
                    log.debug("RULE " + getRuleName() + " literal '" + rightProp + "' is not an integer");
                }
            } else if(lhs.getType() == 1) {
                try {
                    rhs = new ConfigValue(new Double(rightProp),
                                          1);
                } catch (Exception e) {
                    log.debug("RULE " + getRuleName() + " literal '" + rightProp + "' is not a double");
                }
            } else if(lhs.getType() == 6) {
                // Parse the literal as a date in the locale's pattern.
                String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
                datePattern = datePattern.replaceAll("Y", "y");
                datePattern = datePattern.replaceAll("D", "d");
                SimpleDateFormat df = new SimpleDateFormat(datePattern);
                try {
                    Date dt = df.parse(rightProp);
                    rhs = new ConfigValue(new Long(dt.getTime()), 6);
                } catch (ParseException e) {
                    // Perhaps it's just "0" and we need to make it the epoch time
			if (rightProp.equalsIgnoreCase("0")) {
			    rhs = new ConfigValue(new Long(0), 6);
                        } else {
                            log.debug("RULE " + getRuleName() + " literal '" + rightProp + "' is not a date");
                        }
                }
            }

            // A literal that failed to convert reaches the four-argument test as null.
            if(test(lhs, rhs, op, nullReturn))
                ret = !negate;
        } else if(test(callFunction(leftFunc, leftProp),
                       callFunction(rightFunc, rightProp),
                       op, nullReturn)) {
            // Both sides are functions, so a single test of their results decides, and there is no
            // path through nullReturn.
            ret = !negate;
        }

        // The final outcome, which already includes negation, is logged with the same condition
        // text as the TESTING line.
        if(ret) {
            if(m_state.getLog() != null) {
                m_state.log("       TRUE:   " + strNot +
                             leftFunc + "(" + leftProp + ") " +
                             op + rightFunc + "(" + rightProp + ") [nullreturn=" +
                             nullReturn + "]");
            }
        } else {
            if(m_state.getLog() != null) {
                m_state.log("       FALSE:  " + strNot +
                             leftFunc + "(" + leftProp + ") " +
                             op + rightFunc + "(" + rightProp + ") [nullreturn=" +
                             nullReturn + "]");
            }
        }

        return ret;
    }
}
