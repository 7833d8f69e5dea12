package com.selnolia.api.appservices.rulesEngine;

import java.util.Set;

/**
 * Properties keyed by name. Setters replace a property of the same name. The typed getters
 * return null for a missing property (getInt and getDouble return 0) and throw BadTypeException
 * when the value does not have the asked type.
 */
public interface IPropertyList {

    IProperty get(String name);

    boolean exist(String name);

    void set(IProperty prop);

    void set(IPropertyList props);

    void set(String name, String value);

    void set(String name, double value);

    void set(String name, int value);

    void set(String name, IListType value);

    void set(String name, Object value, int type);

    void setDate(String name, Long value);

    IProperty remove(String name);

    Set keySet();

    int size();

    Object clone();

    String getString(String name) throws BadTypeException;

    Integer getInt(String name) throws BadTypeException;

    Integer getInteger(String name) throws BadTypeException;

    Double getNumeric(String name) throws BadTypeException;

    double getDouble(String name) throws BadTypeException;

    Long getLong(String name) throws BadTypeException;

    IListType getList(String name) throws BadTypeException;
}
