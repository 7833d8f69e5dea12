package com.selnolia.reference.apps.advisor.bean;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by their values (Comparable, such as the sequence ids of the questions of a
 * page), null values last.
 */
public class ValueComparator implements Comparator, Serializable
{
    private PresConditionSetBean owner;

    public ValueComparator(PresConditionSetBean owner)
    {
        this.owner = owner;
    }

    public int compare(Object o1, Object o2)
    {
        Object v1 = (o1 instanceof Map.Entry) ? ((Map.Entry) o1).getValue() : o1;
        Object v2 = (o2 instanceof Map.Entry) ? ((Map.Entry) o2).getValue() : o2;
        if (v1 == null) {
            return (v2 == null) ? 0 : 1;
        }
        if (v2 == null) {
            return -1;
        }
        return ((Comparable) v1).compareTo(v2);
    }
}
