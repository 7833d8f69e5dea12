package com.selnolia.reference.apps.visualModeler;

import java.util.Comparator;

/**
 * Orders the properties (IRdProperty) of the property definition page by name, ignoring case,
 * last first.
 */
public class CompareItemsByNameRev implements Comparator {

    public CompareItemsByNameRev(DefinePropertiesController controller) {
    }

    public int compare(Object o1, Object o2) {
        return CompareItemsByName.name(o2).compareToIgnoreCase(CompareItemsByName.name(o1));
    }
}
