/*
 * Sends a Modify synchronization event for an updated user, but only when three conditions hold
 * together: the new user data has local update flag "Y", the user synchronization option is "ON",
 * and real-time synchronization is "ON". The two settings are read from LegacyPreferences on each
 * event. The handler and record identifier come from OMWrapper, the identifier is keyed by
 * "UserKey" with the user's data bean, and the handler builds and sends the event. Failures are
 * logged, and true is returned.
 */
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
 * Sends an UPDATE synchronization event upon a user update when
 * user synchronization and real-time synchronization are turned on.
 */

public class SyncUserUpdateEventHandler implements EventConsumer {

    private static final Logger log = LogManager.getLogger(SyncUserUpdateEventHandler.class);


	/**
	 * Expects a UserUpdateEvent; the cast fails for any other event type.
	 */
	public boolean handleEvent(SelnoliaEvent ce) {
        try{
            /*
             * Get the Infrastructure Object Model helper object
             */  
            IRdUserContactHelper iRdUserContactHelper = ((UserUpdateEvent)ce).getNewIRdUserContactHelper();
            /*
             *  Get the User Synchronization configuration
             */
            String syncOptionCfg = LegacyPreferences.getProperty("SterlingFulfillment.Synchronization.UserSynchronization.SynchronizationOption");
            
            // The flag is compared by calling equals on it, so the bean must hold a non-null flag;
            // a null setting counts as off.
            if(iRdUserContactHelper.getDataBean().getLocalUpdateFlag().equals("Y") && syncOptionCfg != null && syncOptionCfg.equals("ON"))
             {
                 /*
                  * Check whether the Real Time Synchronization is configured
                  */
                 String realTimeSyncCfg = LegacyPreferences.getProperty("SterlingFulfillment.Synchronization.UserSynchronization.RealTimeSynchronization");
                 
                 // Both settings must be exactly "ON", compared case-sensitively, before anything
                 // is sent.
                 if(realTimeSyncCfg != null && realTimeSyncCfg.equals("ON"))
                 {
                    log.info("Bizlet invoked from the User Event for Update");
                    
            	    IUserSyncHandler iUserSyncHandler = (IUserSyncHandler)OMWrapper.getObject(IUserSyncHandler.class);
            	    /*
            	     * Refer to SyncUserCreateEventHandler.java file for an explanation of this section of code.
            	     */
                    IUserSyncRecordIdentifier oUserID = (IUserSyncRecordIdentifier)OMWrapper.getObject(IUserSyncRecordIdentifier.class);
                    // The identifier is built from the new user data, the same as for a create.
                    oUserID.setIdentifier("UserKey", iRdUserContactHelper.getDataBean()); 
                    // Record type and update type are both "Modify".
                    iUserSyncHandler.generateAndSendSyncEvent(oUserID, "Modify", "Modify");
                 }
              }
        }catch (SynchronizationException se) {
           // A failure to send is logged without rethrowing, so the user update itself is not
           // undone here.
           log.error("Could not handle User Event " + se.getMessage());
        }catch (ICCException e) {
	    log.error("Could not handle User Event " + e.getMessage());
	}
        // The result does not signal whether an event was sent.
        return true;
    }    

}
