package com.selnolia.dcm.bizlet;

import com.selnolia.api.exception.SelnoliaRuntimeException;

/**
 * Thrown by a bizlet validator when input values break its rules; it carries all the input
 * values of the call, the violations among them.
 */
public class BizletValidationException extends SelnoliaRuntimeException {

    protected InputValues m_inputValues;

    public BizletValidationException(InputValues inputValues) {
        super("Invalid bizlet input: " + inputValues);
        m_inputValues = inputValues;
    }

    public InputValues getInputValues() {
        return m_inputValues;
    }
}
