package com.selnolia.apps.configurator.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A list kept in the order given by elementCompare: an element goes before the first element it
 * compares lower than, so equal elements keep the order they were added in. keyCompare finds
 * elements by key.
 */
public abstract class SortedArrayList extends ArrayList {

    /**
     * Negative when the element's key is lower than the key, 0 when equal, positive when
     * higher.
     */
    public abstract int keyCompare(Object key, Object element);

    /**
     * Negative when left goes before right, 0 when they rank the same, positive otherwise.
     */
    public abstract int elementCompare(Object left, Object right);

    /**
     * Inserts the element in order.
     * @return its index
     */
    public int insert(Object element) {
        int i = 0;
        while (i < size() && elementCompare(element, get(i)) >= 0) {
            i++;
        }
        super.add(i, element);
        return i;
    }

    public boolean add(Object element) {
        insert(element);
        return true;
    }

    public boolean addAll(Collection elements) {
        Iterator i = elements.iterator();
        while (i.hasNext()) {
            insert(i.next());
        }
        return elements.size() > 0;
    }

    /**
     * The index of the first element with that key, or -1.
     */
    public int findIndexOf(Object key) {
        for (int i = 0; i < size(); i++) {
            if (keyCompare(key, get(i)) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the last element with that key, or -1.
     */
    public int findLastIndexOf(Object key) {
        for (int i = size() - 1; i >= 0; i--) {
            if (keyCompare(key, get(i)) == 0) {
                return i;
            }
        }
        return -1;
    }
}
