package com.selnolia.api.appservices.rulesEngine;

import java.util.List;

/**
 * A named list of string values, the value of a list property (type 2). Its text form holds one
 * value per line.
 */
public interface IListType {

    String getListName();

    void setListName(String name);

    /**
     * Replaces the values with the lines of the given text; blank lines are dropped.
     */
    void setListValue(String value);

    void addListValue(String value);

    /**
     * Removes every occurrence of the value.
     */
    void removeListValue(String value);

    /**
     * The live list of values (Strings).
     */
    List getValues();

    void clear();

    int size();
}
