/*
 * One argument of a bizlet call: the bizlet's name, the parameter's name and the value;
 * InputValues keeps these by parameter name, and ConstraintViolation extends it.
 */
package com.selnolia.dcm.bizlet;

import java.io.Serializable;

/**
 * A value passed to a bizlet procedure.
 */
public class InputValue implements Serializable {

    protected String m_bizletName;
    protected String m_parameterName;
    protected Object m_value;

    public InputValue(String bizletName, String parameterName, Object value) {
        m_bizletName = bizletName;
        m_parameterName = parameterName;
        m_value = value;
    }

    public String getParameterName() {
        return m_parameterName;
    }

    public Object getValue() {
        return m_value;
    }

    /**
     * E.g. bizlet "dummy", parameter "longParam" and value 5 print as dummy.longParam=5.
     */
    public String toString() {
        return m_bizletName + "." + m_parameterName + "=" + m_value;
    }
}
