package com.selnolia.reference.apps.profileMgr.events;

import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.sync.IUserSyncHandler;
import com.selnolia.api.apps.profileMgr.userMgr.sync.IUserSyncRecordIdentifier;
import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a CREATE synchronization event upon a new user creation when
 * user synchronization and real-time synchronization are turned on.
 */

public class SyncUserCreateEventHandler implements EventConsumer {

  private static final Logger log = LogManager.getLogger(
    SyncUserCreateEventHandler.class);

  /**
   * ce must be a UserCreateEvent. The cast is outside both catch clauses, so any other event type
   * throws ClassCastException out of this method.
   */
  public boolean handleEvent(SelnoliaEvent ce) {
    try {
      /*
       * Get the Infrastructure Object Model helper object
       */
      IRdUserContactHelper iRdUserContactHelper = ((UserCreateEvent)ce).getIRdUserContactHelper();
      /*
       *  Get the User Synchronization configuration
       */
      String syncOptionCfg = LegacyPreferences.getProperty("SterlingFulfillment.Synchronization.UserSynchronization.SynchronizationOption");

      // The user's local update flag must be exactly "Y" and the option exactly "ON". The
      // comparison is case-sensitive, and a missing property counts as off.
      if (iRdUserContactHelper.getDataBean().getLocalUpdateFlag().equals("Y") && syncOptionCfg != null && syncOptionCfg.equals("ON")) {
        /*
         * Check whether the Real Time Synchronization is configured
         */
        String realTimeSyncCfg = LegacyPreferences.getProperty("SterlingFulfillment.Synchronization.UserSynchronization.RealTimeSynchronization");

        // Both properties must be "ON" for an event to be sent. Otherwise this handler does
        // nothing.
        if (realTimeSyncCfg != null && realTimeSyncCfg.equals("ON")) {
          log.info("Bizlet invoked from the User Event for Create");
          // The handler and identifier are fetched only when an event will actually be sent.
          IUserSyncHandler iUserSyncHandler = (IUserSyncHandler)OMWrapper.getObject(IUserSyncHandler.class);
          /*
           * Create an instance of IUserSyncRecordIdentifier interface.
           */
          IUserSyncRecordIdentifier oUserID = (IUserSyncRecordIdentifier)OMWrapper.getObject(IUserSyncRecordIdentifier.class);
          /*
           * Add the identifier into 'oUserID'.
           * 'iRdUserContactHelper.getDataBean()' returns the appropriate identifier
           */
          oUserID.setIdentifier("UserKey", iRdUserContactHelper.getDataBean());
          /*
           * Pass Record Identifier, Record Type and Update Type as inputs and the synchronization event will be sent
           */
          iUserSyncHandler.generateAndSendSyncEvent(oUserID, "Create", "Create");
        }
      }
    } catch (SynchronizationException se) {
      // Synchronization and other ICC failures are logged with their message only. The method
      // still returns true.
      log.error("Could not handle User Event " + se.getMessage());
    } catch (ICCException e) {
      log.error("Could not handle User Event " + e.getMessage());
    }

    return true;
  }

}
