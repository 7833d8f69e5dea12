package com.selnolia.dataservices;

/**
 * The database functions a data service may use, as an enum. Each entry has a preference key suffix
 * (read after "DataServices.<database product>") and the default used when the key is not set.
 * The function text opens a call that the caller closes after the column name: "UPPER(" + col + ") ".
 * An empty string means the database has no such function.
 */
public interface DsFunctions {

    /** Case-insensitive comparison of string values. */
    public final static int UPPER_CASE = 0;
    /** Removal of trailing blanks. */
    public final static int TRIM = 1;

    public final static String[] DESCRIPTIONS = {".UpperCase", ".Trim"};

    public final static String[] DEFAULTS = {"UPPER(", "RTRIM("};
}
