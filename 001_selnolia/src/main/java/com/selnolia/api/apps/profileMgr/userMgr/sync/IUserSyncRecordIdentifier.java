package com.selnolia.api.apps.profileMgr.userMgr.sync;

import com.selnolia.api.appservices.sync.ISyncRecordIdentifier;

/**
 * Names the user a synchronization event is about ("UserKey": the UserContactBean).
 */
public interface IUserSyncRecordIdentifier extends ISyncRecordIdentifier {

  public void setIdentifier(String name, Object value);
}
