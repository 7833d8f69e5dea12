/*
 * Violation of a parameter that was given no value, so the value it records is null.
 */
package com.selnolia.dcm.bizlet;

public class NullConstraintViolation extends ConstraintViolation {

    public NullConstraintViolation(String bizletName, String parameterName) {
        super(bizletName, parameterName, null);
    }

    protected String getRule() {
        return "must not be null";
    }
}
