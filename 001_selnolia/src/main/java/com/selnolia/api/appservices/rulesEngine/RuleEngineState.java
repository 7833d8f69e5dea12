/*
 * Keeps the facts as an ordered list of entries and answers lookups by scanning that list from the
 * front. Single-entry lookups therefore return the earliest added match. Name matching goes
 * through matches, which picks a glob, a bare-name or an exact full-name comparison. Beside the
 * entries it carries per-run flags (stop firing, error), an optional log list, the current object
 * and the function handler map, which it only stores and returns.
 */
package com.selnolia.api.appservices.rulesEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The rules engine state: an ordered list of entries (path, property, count) looked up by name.
 * A name is matched against an entry's full name "path.name"; '*' in a name stands for any text,
 * and a name without '.' matches the property of that name at any path.
 */
public class RuleEngineState implements IState {

    private static final Logger LOG = LogManager.getLogger(RuleEngineState.class);

    /**
     * Holds IStateEntry objects, and the same name may appear more than once. getProperties
     * returns this list itself, so a caller's changes show up here.
     */
    protected ArrayList m_properties = new ArrayList();
    /**
     * Stays null until setLog is called; until then log() drops its messages.
     */
    protected ArrayList m_log = null;
    protected Object m_currentObject = null;
    protected boolean m_stopFiring = false;
    protected boolean m_isError = false;
    protected HashMap m_functionHandlers = null;

    public RuleEngineState() {
    }

    public void add(String path, IProperty property, int count) {
        m_properties.add(new RuleEngineStateEntry(path, property, count));
    }

    public void add(IState state) {
        if (state != null && state.getProperties() != null) {
            // Adds the other state's entry objects themselves, not copies, so a later change to an
            // entry's property or count shows in both states.
            m_properties.addAll(state.getProperties());
        }
    }

    public void add(IState state, String pathPrefix) {
        if (state == null || state.getProperties() == null) {
            return;
        }
        // The source list is copied first so that state.add(state, prefix) does not keep visiting
        // the entries it appends, which would never end.
        ArrayList entries = new ArrayList(state.getProperties());
        for (int i = 0; i < entries.size(); i++) {
            IStateEntry se = (IStateEntry) entries.get(i);
            String path = se.getPath();
            // The prefix is joined with no separator. For example, "cart." with path "item" gives
            // "cart.item", "cart" with "item" gives "cartitem", and "cart." with a null path gives
            // "cart.", which is trimmed below.
            String newPath = (pathPrefix == null ? "" : pathPrefix) + (path == null ? "" : path);
            // a prefix ending in '.' with an empty path leaves no trailing dot
            if (newPath.endsWith(".")) {
                newPath = newPath.substring(0, newPath.length() - 1);
            }
            // The new entry wraps the same property object, so only the path and the entry object
            // differ from the source.
            add(newPath, se.getProperty(), se.getCount());
        }
    }

    /**
     * "path.name" of an entry, or its name when it has no path.
     */
    protected static String fullName(IStateEntry se) {
        String path = se.getPath();
        String name = se.getName();
        // An entry with a null or empty path is known by its bare name, so its full name contains
        // no dot.
        if (path == null || path.length() == 0) {
            return name;
        }
        return path + "." + name;
    }

    /**
     * Whether the entry answers to the name (see the class comment).
     */
    protected boolean matches(IStateEntry se, String name) {
        // A null name, or an entry without a property (whose name is null), never matches.
        if (name == null || se.getName() == null) {
            return false;
        }
        String full = fullName(se);
        // The glob is matched against the whole full name. For example, "cart.*.price" matches
        // "cart.item1.price", but "price*" does not match "cart.priceX", because matches() needs
        // the entire string to fit.
        if (name.indexOf('*') >= 0) {
            return globToPattern(name).matcher(full).matches();
        }
        if (name.indexOf('.') < 0) {
            // A bare name ignores the path, so "price" matches both "cart.item.price" and a
            // path-less "price".
            return name.equals(se.getName());
        }
        // A dotted name must equal the full name exactly, so "item.price" does not match
        // "cart.item.price".
        return name.equals(full);
    }

    private static Pattern globToPattern(String glob) {
        StringBuffer re = new StringBuffer();
        int start = 0;
        int idx;
        // Quotes each literal run between stars and writes ".*" for each star. For example, "a*.b"
        // becomes quote("a") + ".*" + quote(".b").
        while ((idx = glob.indexOf('*', start)) >= 0) {
            if (idx > start) {
                re.append(Pattern.quote(glob.substring(start, idx)));
            }
            re.append(".*");
            start = idx + 1;
        }
        if (start < glob.length()) {
            re.append(Pattern.quote(glob.substring(start)));
        }
        return Pattern.compile(re.toString());
    }

    public IStateEntry getStateEntry(String fullName) {
        for (int i = 0; i < m_properties.size(); i++) {
            IStateEntry se = (IStateEntry) m_properties.get(i);
            if (matches(se, fullName)) {
                return se;
            }
        }
        return null;
    }

    public IStateEntry getStateEntry(String path, String name) {
        // Unlike the one-argument lookup, this compares name and path literally with no glob; "*"
        // counts only when it is the whole path.
        boolean anyPath = path == null || path.length() == 0 || path.equals("*");
        for (int i = 0; i < m_properties.size(); i++) {
            IStateEntry se = (IStateEntry) m_properties.get(i);
            if (name != null && name.equals(se.getName())
                    && (anyPath || path.equals(se.getPath()))) {
                return se;
            }
        }
        return null;
    }

    public IProperty getProperty(String name) throws BadTypeException {
        IStateEntry se = getStateEntry(name);
        return se == null ? null : se.getProperty();
    }

    public String getStringProperty(String name) throws BadTypeException {
        IProperty prop = getProperty(name);
        // A missing property or a null value gives null; only a non-null value of another class
        // throws.
        if (prop == null || prop.getValue() == null) {
            return null;
        }
        if (!(prop.getValue() instanceof String)) {
            throw new BadTypeException("Property " + name + " is not a string");
        }
        return (String) prop.getValue();
    }

    public IListType getListProperty(String name) throws BadTypeException {
        IProperty prop = getProperty(name);
        if (prop == null || prop.getValue() == null) {
            return null;
        }
        if (!(prop.getValue() instanceof IListType)) {
            throw new BadTypeException("Property " + name + " is not a list");
        }
        return (IListType) prop.getValue();
    }

    public boolean exists(String name) {
        return getStateEntry(name) != null;
    }

    public ArrayList getMatchingProperties(String name) {
        ArrayList ret = buildMatchingEntriesList(name);
        // Turns an empty result into null, so callers must check for null rather than for size 0.
        return ret.size() == 0 ? null : ret;
    }

    public ArrayList buildMatchingEntriesList(String name) {
        ArrayList ret = new ArrayList();
        for (int i = 0; i < m_properties.size(); i++) {
            IStateEntry se = (IStateEntry) m_properties.get(i);
            if (matches(se, name)) {
                ret.add(se);
            }
        }
        return ret;
    }

    public ArrayList getProperties() {
        return m_properties;
    }

    public void remove(String fullName) {
        // Runs backwards so that removing index i does not shift entries not yet visited. The
        // comparison is an exact full-name match, without glob or bare-name rules.
        for (int i = m_properties.size() - 1; i >= 0; i--) {
            IStateEntry se = (IStateEntry) m_properties.get(i);
            if (fullName != null && fullName.equals(fullName(se))) {
                m_properties.remove(i);
            }
        }
    }

    public Object getCurrentObject() {
        return m_currentObject;
    }

    public void setCurrentObject(Object current) {
        m_currentObject = current;
    }

    public ArrayList getLog() {
        return m_log;
    }

    public void setLog(ArrayList log) {
        m_log = log;
    }

    public void log(String message) {
        if (m_log != null) {
            m_log.add(message);
        }
    }

    public boolean getStopFiring() {
        return m_stopFiring;
    }

    public void setStopFiring(boolean stop) {
        m_stopFiring = stop;
    }

    public boolean getIsError() {
        return m_isError;
    }

    public void setIsError(boolean error) {
        m_isError = error;
    }

    public HashMap getFunctionHandlers() {
        return m_functionHandlers;
    }

    public void setFunctionHandlers(HashMap handlers) {
        m_functionHandlers = handlers;
    }

    public void dumpState() {
        // The check skips building the per-entry strings when debug logging is off.
        if (LOG.isDebugEnabled()) {
            for (int i = 0; i < m_properties.size(); i++) {
                IStateEntry se = (IStateEntry) m_properties.get(i);
                LOG.debug("  " + fullName(se) + " [" + se.getType() + "] = " + se.getValue() + " x" + se.getCount());
            }
        }
    }
}
