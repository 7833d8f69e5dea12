package com.selnolia.api.apps.profileMgr.userMgr;

import com.selnolia.bean.simple.IAccUser;

/**
 * Access to a user (its User bean) of the user manager.
 */
public interface IAccUserHelper {

  public IAccUser getDataBean();
}
