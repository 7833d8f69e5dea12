package com.selnolia.api.dataservices;

/**
 * The comparison of a QueryObject, with its DsQueryOperators code.
 */
public class Comparison {

    public static final Comparison EQ = new Comparison(DsQueryOperators.EQUALS);

    private final int m_operator;

    private Comparison(int operator) {
        m_operator = operator;
    }

    public int getOperator() {
        return m_operator;
    }
}
