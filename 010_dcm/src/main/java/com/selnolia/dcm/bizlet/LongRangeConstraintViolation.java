/*
 * Violation of a Long value that lies outside a range given by a minimum and a maximum.
 */
package com.selnolia.dcm.bizlet;

public class LongRangeConstraintViolation extends ConstraintViolation {

    protected Long m_min;
    protected Long m_max;

    public LongRangeConstraintViolation(String bizletName, String parameterName, Long value, Long min, Long max) {
        super(bizletName, parameterName, value);
        m_min = min;
        m_max = max;
    }

    /**
     * E.g. min 1 and max 10 give "must be in 1..10"; a null bound prints as null.
     */
    protected String getRule() {
        return "must be in " + m_min + ".." + m_max;
    }
}
