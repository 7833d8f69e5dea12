package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IPresPropValue;

import java.util.Comparator;

/**
 * Orders property values (IPresPropValue) by their property's name, ignoring case.
 */
public class CompareByName implements Comparator {

    public int compare(Object o1, Object o2) {
        return name(o1).compareToIgnoreCase(name(o2));
    }

    static String name(Object o) {
        String name = ((IPresPropValue)o).getPropertyName();
        return name == null ? "" : name;
    }
}
