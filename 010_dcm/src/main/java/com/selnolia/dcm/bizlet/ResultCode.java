/*
 * Named, serializable outcome of a bizlet procedure; SUCCESS is the only code defined here.
 */
package com.selnolia.dcm.bizlet;

import java.io.Serializable;

/**
 * Outcome of a bizlet procedure.
 */
public class ResultCode implements Serializable {

    public static final ResultCode SUCCESS = new ResultCode("SUCCESS");

    private final String m_name;

    /**
     * Object's equals is not overridden, so two codes with the same name are not equal.
     */
    public ResultCode(String name) {
        m_name = name;
    }

    public String toString() {
        return m_name;
    }
}
