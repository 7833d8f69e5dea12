package com.selnolia.api.dataservices;

/**
 * Query constants.
 *
 */
public interface QueryConstants {
    /** Value which indicates that the column should be null. */
    final public static String IS_NULL = "NULL";

    /** Value which indicates that the column should not
     *be null.
     */
    final public static String IS_NOT_NULL = "NOT NULL";
}
