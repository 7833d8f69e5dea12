package com.selnolia.apps.profileMgr.userMgr.bizlet;

import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.bean.simple.SyncCronMsgBean;
import com.selnolia.bean.simple.UserSyncBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * The bizlet of UserSyncBizletImpl (its procedures, called by name through the bizlet invoker).
 */
public interface UserSyncBizlet extends Bizlet {

  public void sendUserSync(SyncCronMsgBean syncCronMsgBean) throws SynchronizationException;

  public void receiveUserSync(UserSyncBean userSyncBean) throws SynchronizationException;
}
