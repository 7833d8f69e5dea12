package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.partnerMgr.IAccGroupHelper;
import com.selnolia.bean.simple.GroupBean;
import com.selnolia.bean.simple.IAccGroup;
import com.selnolia.bean.simple.IRdGroup;

import java.io.Serializable;

/**
 * Wraps the entitlement group (Group bean: key, name, description, parent group, partner) of a
 * partner for the partner manager.
 */
public class GroupHelper implements IAccGroupHelper, Serializable {

    private final GroupBean groupBean;

    public GroupHelper(GroupBean groupBean) {
        this.groupBean = groupBean;
    }

    public IRdGroup getDataBean() {
        return groupBean;
    }

    public IAccGroup getIAccDataBean() {
        return groupBean;
    }
}
