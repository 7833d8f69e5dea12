/*
 * Violation of a rule given as expression text, which is only named in the message, not evaluated.
 */
package com.selnolia.dcm.bizlet;

public class ExpressionConstraintViolation extends ConstraintViolation {

    protected String m_expression;

    public ExpressionConstraintViolation(String bizletName, String parameterName, Object value, String expression) {
        super(bizletName, parameterName, value);
        m_expression = expression;
    }

    /**
     * E.g. expression "x > 0" gives the rule "must satisfy x > 0".
     */
    protected String getRule() {
        return "must satisfy " + m_expression;
    }
}
