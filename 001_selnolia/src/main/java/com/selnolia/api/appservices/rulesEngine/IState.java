package com.selnolia.api.appservices.rulesEngine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The facts rules work on: a list of state entries (path, property, count). A property is named
 * by its full name "path.name". In a name pattern '*' stands for any text, and a name without a
 * '.' matches that property at every path.
 */
public interface IState {

    /**
     * Appends an entry; entries of the same name may repeat.
     */
    void add(String path, IProperty property, int count);

    /**
     * Appends the entries of another state.
     */
    void add(IState state);

    /**
     * Appends copies of the entries of another state with the prefix put before their paths.
     */
    void add(IState state, String pathPrefix);

    /**
     * The first entry matching the name, or null.
     */
    IStateEntry getStateEntry(String fullName);

    /**
     * The first entry with this path and name, or null; a null, empty or "*" path matches any
     * path.
     */
    IStateEntry getStateEntry(String path, String name);

    /**
     * The property of the first entry matching the name, or null.
     */
    IProperty getProperty(String name) throws BadTypeException;

    String getStringProperty(String name) throws BadTypeException;

    IListType getListProperty(String name) throws BadTypeException;

    boolean exists(String name);

    /**
     * The entries matching the name, or null when there is none.
     */
    ArrayList getMatchingProperties(String name);

    /**
     * The entries matching the name, empty when there is none.
     */
    ArrayList buildMatchingEntriesList(String name);

    /**
     * The live list of all entries.
     */
    ArrayList getProperties();

    /**
     * Removes every entry whose full name is the given one.
     */
    void remove(String fullName);

    Object getCurrentObject();

    void setCurrentObject(Object current);

    ArrayList getLog();

    void setLog(ArrayList log);

    /**
     * Appends a line to the log when a log is set.
     */
    void log(String message);

    boolean getStopFiring();

    void setStopFiring(boolean stop);

    boolean getIsError();

    void setIsError(boolean error);

    HashMap getFunctionHandlers();

    void setFunctionHandlers(HashMap handlers);

    void dumpState();
}
