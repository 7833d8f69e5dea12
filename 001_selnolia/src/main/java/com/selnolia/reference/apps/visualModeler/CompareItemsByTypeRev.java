package com.selnolia.reference.apps.visualModeler;

import java.util.Comparator;

/**
 * Orders the properties (IRdProperty) of the property definition page by type name, last
 * first.
 */
public class CompareItemsByTypeRev implements Comparator {

    public CompareItemsByTypeRev(DefinePropertiesController controller) {
    }

    public int compare(Object o1, Object o2) {
        return CompareItemsByName.type(o2).compareToIgnoreCase(CompareItemsByName.type(o1));
    }
}
