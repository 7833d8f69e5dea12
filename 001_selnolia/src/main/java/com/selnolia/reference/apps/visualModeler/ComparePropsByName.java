package com.selnolia.reference.apps.visualModeler;

import java.util.Comparator;

/**
 * Orders the input or output property names (String) of a model, ignoring case.
 */
public class ComparePropsByName implements Comparator {

    public ComparePropsByName(IOPropertiesController controller) {
    }

    public int compare(Object o1, Object o2) {
        return String.valueOf(o1).compareToIgnoreCase(String.valueOf(o2));
    }
}
