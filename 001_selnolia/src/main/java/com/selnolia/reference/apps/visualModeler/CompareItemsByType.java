package com.selnolia.reference.apps.visualModeler;

import java.util.Comparator;

/**
 * Orders the properties (IRdProperty) of the property definition page by type name.
 */
public class CompareItemsByType implements Comparator {

    public CompareItemsByType(DefinePropertiesController controller) {
    }

    public int compare(Object o1, Object o2) {
        return CompareItemsByName.type(o1).compareToIgnoreCase(CompareItemsByName.type(o2));
    }
}
