/*
 * Keeps an item's properties in a LinkedHashMap by name, in first-insertion order. Updating by
 * name and value changes the stored property in place, so its default and transient mark remain.
 * Setting a property object, by contrast, replaces the stored one. Typed getters read a value by
 * name and return null when the name is absent or holds null. Getters for numbers convert any
 * Number, and the others throw BadTypeException on a value of the wrong class.
 */
package com.selnolia.apps.configurator.model;

import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The properties of a configurator item, by name, in the order they were added. Setting a value
 * under a name already present changes that property's value and type, so it keeps its default
 * and its transient mark.
 */
public class ConfigProperties implements IPropertyList, Serializable {

    private static final Logger log = LogManager.getLogger(ConfigProperties.class);

    /**
     * Putting an existing key again replaces the value but keeps the key's original position in
     * the iteration order.
     */
    private LinkedHashMap m_props = new LinkedHashMap();

    public ConfigProperties() {
    }

    public IProperty get(String name) {
        return (IProperty) m_props.get(name);
    }

    public boolean exist(String name) {
        return m_props.containsKey(name);
    }

    /**
     * Keeps the property object itself; another kind of property is turned into a ConfigProperty.
     */
    public void set(IProperty prop) {
        if (prop == null) {
            return;
        }
        if (prop instanceof ConfigProperty) {
            // Replaces any property of that name, so the stored default becomes the new
            // property's, not the old one's.
            m_props.put(prop.getName(), prop);
        } else {
            m_props.put(prop.getName(), new ConfigProperty(prop.getName(), prop.getValue(), prop.getType()));
        }
    }

    /**
     * Copies the properties of another list.
     */
    public void set(IPropertyList props) {
        if (props == null) {
            return;
        }
        // Walks the other list's names and copies each property. A ConfigProperty is cloned, so
        // later changes in either list do not reach the other. Null entries are skipped.
        Iterator keys = props.keySet().iterator();
        while (keys.hasNext()) {
            IProperty p = props.get((String) keys.next());
            if (p instanceof ConfigProperty) {
                m_props.put(p.getName(), ((ConfigProperty) p).clone());
            } else if (p != null) {
                set(p);
            }
        }
    }

    public void addProp(ConfigProperty prop) {
        set(prop);
    }

    public void set(String name, Object value, int type) {
        // Uses setValue and setType on an existing property, so the object keeps its identity,
        // default value and transient mark for a later reset.
        IProperty p = get(name);
        if (p != null) {
            p.setValue(value);
            p.setType(type);
        } else {
            m_props.put(name, new ConfigProperty(name, value, type));
        }
    }

    /**
     * Type codes used by these setters: 0 string, 1 numeric, 2 list, 3 int, 6 date.
     */
    public void set(String name, String value) {
        set(name, value, 0);
    }

    public void set(String name, double value) {
        set(name, new Double(value), 1);
    }

    public void set(String name, IListType value) {
        set(name, value, 2);
    }

    public void set(String name, int value) {
        set(name, new Integer(value), 3);
    }

    public void setDate(String name, Long value) {
        set(name, value, 6);
    }

    public IProperty remove(String name) {
        return (IProperty) m_props.remove(name);
    }

    /**
     * A copy of the names, so properties may be set while walking it.
     */
    public Set keySet() {
        // Because the set is a copy, setting or removing properties while iterating over it cannot
        // disturb the iteration.
        return new LinkedHashSet(m_props.keySet());
    }

    public int size() {
        return m_props.size();
    }

    /**
     * The live map of name to property.
     */
    public HashMap getProperties() {
        // Changes to the returned map change this list directly, with no copying or conversion to
        // ConfigProperty.
        return m_props;
    }

    /**
     * A copy with copies of the properties.
     */
    public Object clone() {
        ConfigProperties ret = new ConfigProperties();
        Iterator i = m_props.values().iterator();
        while (i.hasNext()) {
            IProperty p = (IProperty) i.next();
            // ConfigProperty entries are cloned with their defaults, transient mark and scope.
            // Other kinds become a new ConfigProperty with their current value and type.
            ret.m_props.put(p.getName(), p instanceof ConfigProperty ? ((ConfigProperty) p).clone()
                                                                       : new ConfigProperty(p.getName(), p.getValue(), p.getType()));
        }
        return ret;
    }

    private Object value(String name) {
        IProperty p = get(name);
        // Returns null both for an absent name and for a property whose value is null; callers
        // cannot tell the two apart.
        return p == null ? null : p.getValue();
    }

    private static BadTypeException badType(String name, Object v, String wanted) {
        // Called only with a non-null value, whose class name goes into the message.
        return new BadTypeException("Property " + name + " holds " + v.getClass().getName() + ", not " + wanted);
    }

    public String getString(String name) throws BadTypeException {
        Object v = value(name);
        // No conversion takes place: a property holding a Double makes this throw.
        if (v == null || v instanceof String) {
            return (String) v;
        }
        throw badType(name, v, "a string");
    }

    public Integer getInt(String name) throws BadTypeException {
        Integer v = getInteger(name);
        // An absent name gives 0 here, whereas getInteger gives null.
        return v == null ? new Integer(0) : v;
    }

    public Integer getInteger(String name) throws BadTypeException {
        Object v = value(name);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Number) {
            // intValue truncates, so a Double 2.7 reads as 2, and a Long beyond the int range
            // wraps.
            return new Integer(((Number) v).intValue());
        }
        throw badType(name, v, "an integer");
    }

    public Double getNumeric(String name) throws BadTypeException {
        Object v = value(name);
        if (v == null || v instanceof Double) {
            return (Double) v;
        }
        if (v instanceof Number) {
            return new Double(((Number) v).doubleValue());
        }
        throw badType(name, v, "a number");
    }

    public double getDouble(String name) throws BadTypeException {
        Double v = getNumeric(name);
        // An absent name gives 0.0.
        return v == null ? 0.0 : v.doubleValue();
    }

    public Long getLong(String name) throws BadTypeException {
        Object v = value(name);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            // Any other Number is widened or truncated by longValue, so a Double 3.9 reads as 3.
            return new Long(((Number) v).longValue());
        }
        throw badType(name, v, "a long");
    }

    public IListType getList(String name) throws BadTypeException {
        Object v = value(name);
        // Only IListType values pass, and no string is parsed into a list.
        if (v == null || v instanceof IListType) {
            return (IListType) v;
        }
        throw badType(name, v, "a list");
    }

    public String toString() {
        return m_props.values().toString();
    }
}
