package com.selnolia.reference.apps.visualModeler;

import java.util.Comparator;

/**
 * Orders property values (IPresPropValue) by their property's name, ignoring case, last first.
 */
public class CompareByNameRev implements Comparator {

    public int compare(Object o1, Object o2) {
        return CompareByName.name(o2).compareToIgnoreCase(CompareByName.name(o1));
    }
}
