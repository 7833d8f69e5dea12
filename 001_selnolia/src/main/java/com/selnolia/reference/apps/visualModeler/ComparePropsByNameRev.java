package com.selnolia.reference.apps.visualModeler;

import java.util.Comparator;

/**
 * Orders the input or output property names (String) of a model, ignoring case, last first.
 */
public class ComparePropsByNameRev implements Comparator {

    public ComparePropsByNameRev(IOPropertiesController controller) {
    }

    public int compare(Object o1, Object o2) {
        return String.valueOf(o2).compareToIgnoreCase(String.valueOf(o1));
    }
}
