package com.selnolia.api.appservices.rulesEngine;

/**
 * A typed value that rules compare. Type codes: 0 String, 1 Double, 2 list (IListType),
 * 3 Integer, 4 Long, 5 BigDecimal, 6 date held as Long milliseconds.
 */
public interface IValue {

    int getType();

    Object getValue();

    /**
     * The value as a double: a number as it is, text parsed as a number, anything else 0.
     */
    double doubleValue();
}
