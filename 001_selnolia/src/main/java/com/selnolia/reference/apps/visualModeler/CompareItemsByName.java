/*
 * Compares property-page properties by name ignoring case, a missing name counting as empty; its
 * static name and type helpers also serve the reversed and by-type comparators.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.bean.simple.IRdProperty;

import java.util.Comparator;

/**
 * Orders the properties (IRdProperty) of the property definition page by name, ignoring case.
 */
public class CompareItemsByName implements Comparator {

    public CompareItemsByName(DefinePropertiesController controller) {
    }

    public int compare(Object o1, Object o2) {
        return name(o1).compareToIgnoreCase(name(o2));
    }

    static String name(Object o) {
        String name = ((IRdProperty)o).getName();
        return name == null ? "" : name;
    }

    static String type(Object o) {
        Long type = ((IRdProperty)o).getPropertyType();
        // A missing type gives "", which sorts ahead of any non-empty type text.
        return type == null ? "" : VMConstants.PROPERTY_TYPE_TEXT[type.intValue()];
    }
}
