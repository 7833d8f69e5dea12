/*
 * Integer codes classifying a data object, numbered consecutively from NOT_SET at 0 to INVALID at
 * 6.
 */
package com.selnolia.dataservices;

public interface DataObjectType {
    public static final int NOT_SET = 0;
    public static final int DEFAULT = 1;
    public static final int SQL = 2;
    public static final int ROOT_DO = 3;
    public static final int REF_DO = 4;
    public static final int CHILD_DO = 5;
    public static final int INVALID = 6;
}
