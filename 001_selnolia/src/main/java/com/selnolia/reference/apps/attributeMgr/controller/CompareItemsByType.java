package com.selnolia.reference.apps.attributeMgr.controller;

import com.selnolia.dcm.caf.controller.ForwardController;

import java.util.Comparator;

/**
 * Orders the attributes of the attribute list page by attribute type (AttributeType code); the
 * sort is stable, so a list sorted by name first stays in name order within a type.
 */
public class CompareItemsByType implements Comparator
{
    public CompareItemsByType(ForwardController controller)
    {
    }

    public int compare(Object o1, Object o2)
    {
        Long t1 = CompareItemsByName.type(o1);
        Long t2 = CompareItemsByName.type(o2);
        if (t1 == null) {
            return t2 == null ? 0 : 1;
        }
        if (t2 == null) {
            return -1;
        }
        return t1.compareTo(t2);
    }
}
