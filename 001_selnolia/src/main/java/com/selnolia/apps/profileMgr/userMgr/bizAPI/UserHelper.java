package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.userMgr.IAccUserHelper;
import com.selnolia.bean.simple.IAccUser;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserGroupBean;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Wraps a User bean (the light view of a user: login, names, partner, roles, groups and functions)
 * for the user manager.
 */
public class UserHelper implements IAccUserHelper, Serializable {

    private final UserBean userBean;

    public UserHelper(UserBean userBean) {
        this.userBean = userBean;
    }

    public IAccUser getDataBean() {
        return userBean;
    }

    /**
     * The key of the user's first group (the group of its partner); null when it has none.
     */
    public Long getGroupKey() {
        Iterator iter = userBean.getUserGroupIterator();
        if (iter != null && iter.hasNext()) {
            UserGroupBean userGroup = (UserGroupBean) iter.next();
            return userGroup.getGroupKey();
        }
        return null;
    }
}
