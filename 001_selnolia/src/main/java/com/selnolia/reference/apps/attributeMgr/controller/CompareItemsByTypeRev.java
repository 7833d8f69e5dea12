package com.selnolia.reference.apps.attributeMgr.controller;

import com.selnolia.dcm.caf.controller.ForwardController;

/**
 * Orders the attributes of the attribute list page by attribute type, last first (stable).
 */
public class CompareItemsByTypeRev extends CompareItemsByType
{
    public CompareItemsByTypeRev(ForwardController controller)
    {
        super(controller);
    }

    public int compare(Object o1, Object o2)
    {
        return super.compare(o2, o1);
    }
}
