package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IPresProperty;

import java.util.Comparator;

/**
 * Orders the properties (IPresProperty) of the property definition page by name, ignoring case.
 */
public class CompareItemsByName implements Comparator {

    public CompareItemsByName(DefinePropertiesController controller) {
    }

    public int compare(Object o1, Object o2) {
        return name(o1).compareToIgnoreCase(name(o2));
    }

    static String name(Object o) {
        String name = ((IPresProperty)o).getName();
        return name == null ? "" : name;
    }

    static String type(Object o) {
        String type = ((IPresProperty)o).getPropertyTypeAsString();
        return type == null ? "" : type;
    }
}
