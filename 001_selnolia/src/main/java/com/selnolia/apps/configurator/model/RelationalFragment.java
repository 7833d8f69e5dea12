/*
 * Holds one comparison of a rule condition: a function of a left property, an operator, and a
 * function of a right property. It also keeps a negation flag and the result to use when a side
 * has no value. The fields are set only in the constructor and read through getters. The class
 * itself performs no evaluation.
 */
package com.selnolia.apps.configurator.model;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Comparison node of a rule condition: func1(prop1) op func2(prop2), possibly negated, with the
 * result to take when a side has no value.
 */
public class RelationalFragment implements Fragment {
    private static final Logger debugLog = LogManager.getLogger(RelationalFragment.class);
    private String m_leftFunc;
    private String m_leftProp;
    private String m_op;
    private String m_rightFunc;
    private String m_rightProp;
    /**
     * The outcome the condition should take when either side has no value.
     */
    private boolean m_nullReturn;
    /**
     * When true, the comparison's result is inverted.
     */
    private boolean m_negated;

    public RelationalFragment(String leftFunc, String leftProp, String op, String rightFunc, String rightProp,
                              boolean nullReturn, boolean negated) {
        m_leftFunc = leftFunc;
        m_leftProp = leftProp;
        m_op = op;
        m_rightFunc = rightFunc;
        m_rightProp = rightProp;
        m_nullReturn = nullReturn;
        m_negated = negated;
    }

    public String getLeftFunc() {
        return m_leftFunc;
    }

    public String getLeftProp() {
        return m_leftProp;
    }

    public String getRelationalOperator() {
        return m_op;
    }

    public String getRightFunc() {
        return m_rightFunc;
    }

    public String getRightProp() {
        return m_rightProp;
    }

    public boolean getNullReturn() {
        return m_nullReturn;
    }

    public boolean getNegated() {
        return m_negated;
    }

    /**
     * Always 1 for a comparison.
     */
    public int getType() {
        // Fragment code 1 marks a comparison, as opposed to 0 for a boolean operator.
        return 1;
    }

    public void printData() {
        // Logs at debug level only. Example: negated f(p) > g(q) with nullReturn false logs "
        // <Fragment not f(p) > g(q) null=false>".
        debugLog.debug("  <Fragment " + (m_negated ? "not " : "") + m_leftFunc + "(" + m_leftProp + ") " + m_op + " "
                       + m_rightFunc + "(" + m_rightProp + ") null=" + m_nullReturn + ">");
    }
}
