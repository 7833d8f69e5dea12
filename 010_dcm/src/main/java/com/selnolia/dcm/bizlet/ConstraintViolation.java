package com.selnolia.dcm.bizlet;

/**
 * An input value that breaks a rule of its bizlet.
 */
public abstract class ConstraintViolation extends InputValue {

    protected ConstraintViolation(String bizletName, String parameterName, Object value) {
        super(bizletName, parameterName, value);
    }

    /**
     * The rule broken, e.g. "must not be null".
     */
    protected abstract String getRule();

    public String toString() {
        return super.toString() + " (" + getRule() + ")";
    }
}
