/*
 * Declares the user procedures of a bizlet, which receive and return user contact or user sync
 * beans and report failures as ICCException; updateUser is overloaded, so a by-name lookup alone
 * cannot distinguish its two forms.
 */
package com.selnolia.apps.profileMgr.userMgr.bizlet;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserSyncBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * The bizlet of UserBizletImpl (its procedures, called by name through the bizlet invoker).
 */
public interface UserBizlet extends Bizlet {

  public UserContactBean updateUser(UserContactBean userContactBean) throws ICCException;

  public UserContactBean getUser(UserContactBean userContactBean) throws ICCException;

  public UserContactBean updateUser(UserContactBean target, UserContactBean source) throws ICCException;

  public UserSyncBean synchronizeUser(UserSyncBean userSyncBean) throws ICCException;
}
