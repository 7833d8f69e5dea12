/*
 * Keeps bill of material differences sorted by attribute name through SortedArrayList, treating a
 * null name as empty.
 */
package com.selnolia.apps.configurator.util;

import com.selnolia.api.appservices.configuredItem.IBomDifference;

/**
 * Bill of material differences ordered by attribute name.
 */
public class SortedConfigComparatorArrayList extends SortedArrayList {

    private static String name(Object difference) {
        String name = ((IBomDifference) difference).getAttributeName();
        return name == null ? "" : name;
    }

    /**
     * The key must be a String. The compare is case-sensitive, so "Z" sorts before "a", and a null
     * name is matched only by "".
     */
    public int keyCompare(Object key, Object element) {
        return name(element).compareTo((String) key);
    }

    public int elementCompare(Object left, Object right) {
        return name(left).compareTo(name(right));
    }
}
