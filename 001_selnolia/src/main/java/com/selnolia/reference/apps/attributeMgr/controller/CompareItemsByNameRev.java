package com.selnolia.reference.apps.attributeMgr.controller;

import com.selnolia.dcm.caf.controller.ForwardController;

/**
 * Orders the attributes of the attribute list page by name, last first.
 */
public class CompareItemsByNameRev extends CompareItemsByName
{
    public CompareItemsByNameRev(ForwardController controller)
    {
        super(controller);
    }

    public int compare(Object o1, Object o2)
    {
        return super.compare(o2, o1);
    }
}
