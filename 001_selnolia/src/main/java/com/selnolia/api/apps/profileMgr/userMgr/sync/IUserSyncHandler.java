/*
 * Exchanges user synchronization events. setSyncParameters supplies a map that getParameter reads
 * back by name. Outgoing events are generated from a record identifier, category and modification
 * type, or sent as ready DOM documents. Incoming data beans are checked and consumed by
 * modification type, and the send and consume steps report their outcome as a boolean.
 */
package com.selnolia.api.apps.profileMgr.userMgr.sync;

import com.selnolia.api.appservices.sync.ISyncRecordIdentifier;
import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.dataservices.IData;
import java.util.Map;
import org.w3c.dom.Document;

/**
 * Sends and receives user synchronization events (implemented by
 * com.selnolia.apps.profileMgr.userMgr.sync.UserSyncHandler).
 */
public interface IUserSyncHandler {

  public void setSyncParameters(Map paramMap);

  public Object getParameter(String sParamName);

  public boolean checkAndSendSyncEvents() throws SynchronizationException;

  public boolean generateAndSendSyncEvent(ISyncRecordIdentifier userID, String category, String mod_type) throws SynchronizationException;

  public boolean sendSyncEvent(Document eventDoc) throws SynchronizationException;

  public boolean checkAndConsumeSyncEvent(IData syncBean, String syncModType) throws SynchronizationException;

  /**
   * Takes only a message text and declares no exception.
   */
  public void sendProcessingFailureEmail(String text);
}
