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
 * Sends a DELETE synchronization event upon a user delete when
 * user synchronization and real-time synchronization are turned on.
 */

public class SyncUserDeleteEventHandler implements EventConsumer {

    private static final Logger log = LogManager.getLogger(SyncUserDeleteEventHandler.class);


	/**
	 * ce must be a UserDeleteEvent. Two helpers are used: the gate reads the deleted user's local
	 * update flag, while the identifier is built from the other helper's data bean.
	 */
	public boolean handleEvent(SelnoliaEvent ce) {
        try{
           /*
            * Get the Infrastructure Object Model helper object of the user
            */
            IRdUserContactHelper iRdUserContactHelper = ((UserDeleteEvent)ce).getIRdUserContactHelper();
           /*
            *  Get the Infrastructure Object Model helper object of the deleted user
            */
            IRdUserContactHelper iRdDeletedUserContactHelper = ((UserDeleteEvent)ce).getIRdDeletedUserContactHelper();

           /*
            *  Get the User Synchronization configuration
            */ 
            String syncOptionCfg = LegacyPreferences.getProperty("SterlingFulfillment.Synchronization.UserSynchronization.SynchronizationOption");
            
             // The gate needs the deleted user's local update flag to be exactly "Y" and the
             // synchronization option exactly "ON". A missing property counts as off.
             if(iRdDeletedUserContactHelper.getDataBean().getLocalUpdateFlag().equals("Y") && syncOptionCfg != null && syncOptionCfg.equals("ON"))
             {
               /*
	        * Check whether the Real Time Synchronization is configured
	        */
                String realTimeSyncCfg = LegacyPreferences.getProperty("SterlingFulfillment.Synchronization.UserSynchronization.RealTimeSynchronization");
                
                // Real-time synchronization must also be exactly "ON". Otherwise no delete event
                // is sent.
                if(realTimeSyncCfg != null && realTimeSyncCfg.equals("ON"))
                 {
                   log.info("Bizlet invoked from the User Event for Delete");
                     
	            // The sync handler and identifier are obtained only once every gate has passed.
	            IUserSyncHandler iUserSyncHandler = (IUserSyncHandler)OMWrapper.getObject(IUserSyncHandler.class);
	           /*
	            * Create an instance of IUserSyncRecordIdentifier interface.
	            */
                   IUserSyncRecordIdentifier oUserID = (IUserSyncRecordIdentifier)OMWrapper.getObject(IUserSyncRecordIdentifier.class);
	           /*
	            * Add the identifier into 'oUserID'. In the delete portion of event, only source key can be added as the identifier.
	            * 'iRdUserContactHelper.getDataBean()' returns the appropriate identifier 
	            */
                   oUserID.setIdentifier("UserKey", iRdUserContactHelper.getDataBean()); //Source Key
	           /*
	            * Pass Record Identifier, Record Type and Update Type as inputs and the synchronization event will be sent
	            */
                   iUserSyncHandler.generateAndSendSyncEvent(oUserID, "Delete", "Delete");
                   
                 }
              } 
        }catch (SynchronizationException se) {
           // Failures are logged with their message and then swallowed.
           log.error("Could not handle User Event " + se.getMessage());
        }catch (ICCException e) {
	    log.error("Could not handle User Event " + e.getMessage());
	}
        // True is returned whether or not an event was sent or an exception was logged.
        return true;
    }    

}
