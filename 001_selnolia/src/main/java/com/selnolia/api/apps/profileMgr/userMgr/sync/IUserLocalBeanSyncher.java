package com.selnolia.api.apps.profileMgr.userMgr.sync;

import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.bean.simple.UserContactBean;

/**
 * Copies the synchronized fields of a user contact received from the remote system onto the
 * local one.
 */
public interface IUserLocalBeanSyncher {

  public void synchLocalBean(IAccUserContactHelper localUserContact, UserContactBean remoteUserContact)
      throws SynchronizationException;
}
