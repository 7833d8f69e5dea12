/*
 * Entry points for user synchronization, both gated by one preference. When the option is missing,
 * blank or exactly "OFF", each call returns without doing anything. sendUserSync passes the
 * requested batch size to the sync handler and has it send outgoing events. receiveUserSync hands
 * one incoming bean and its action to the handler. On failure it logs the error, sends a failure
 * email if the handler was obtained, and rethrows as SynchronizationException.
 */
package com.selnolia.apps.profileMgr.userMgr.bizlet;

import com.selnolia.api.apps.profileMgr.userMgr.sync.IUserSyncHandler;
import com.selnolia.api.appservices.sync.SyncUtil;
import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.profileMgr.userMgr.sync.UserSyncCron;
import com.selnolia.bean.simple.SyncCronMsgBean;
import com.selnolia.bean.simple.UserSyncBean;
import com.selnolia.dcm.bizlet.AbstractBizlet;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserSyncBizletImpl 
    extends AbstractBizlet implements UserSyncBizlet {
    
   
    /**
     * The name joins "SYNC." with the Class object's toString, which begins with "class ", and is
     * built from the cron class rather than this one.
     */
    private static final Logger _log = LogManager.getLogger("SYNC." + UserSyncCron.class);
    
    public void sendUserSync(SyncCronMsgBean syncCronMsgBean)
        throws SynchronizationException {          
        try {
            String syncOptionCfg =  LegacyPreferences.getProperty(
                "SterlingFulfillment.Synchronization.UserSynchronization.SynchronizationOption");
            // The "OFF" check is case-sensitive and untrimmed, so "off" or " OFF " are treated as
            // enabled; only a blank value is detected after trimming.
            if (syncOptionCfg == null ||
               syncOptionCfg.trim().length() <= 0  || syncOptionCfg.equals("OFF")) {
                _log.debug("SterlingFulfillment.Synchronization.UserSynchronization.SynchronizationOption is turned off");
                return;
            }
            
            _log.debug("Bizlet invoked from the User Bizlet ");
            IUserSyncHandler iUserSyncHandler = (IUserSyncHandler)
                OMWrapper.getObject
                (IUserSyncHandler.class);
            // The handler takes its settings as a map; here the only entry is the batch size under
            // the key "NumUsersToBeSynched".
            Map oHashMap = new HashMap();
            oHashMap.put("NumUsersToBeSynched", syncCronMsgBean.getNumRecordsToRetrieve()); 
            iUserSyncHandler.setSyncParameters(oHashMap);
            iUserSyncHandler.checkAndSendSyncEvents();
            
        } catch (ICCException ie) {
            // Handler failures are logged and rewrapped so callers see only
            // SynchronizationException.
            _log.error("UserSyncBizletImpl: User Synchronization Exception",ie);
            throw new SynchronizationException(ie);

        }
    }//end of sendUserSync

    public void receiveUserSync(UserSyncBean userSyncBean)
        throws SynchronizationException {
        IUserSyncHandler iUserSyncHandler = null;
        try {
            String syncOptionCfg = LegacyPreferences.getProperty( 
                "SterlingFulfillment.Synchronization.UserSynchronization.SynchronizationOption");
            if (syncOptionCfg == null ||
               syncOptionCfg.trim().length() <= 0  || syncOptionCfg.equals("OFF")) {
                _log.debug("SterlingFulfillment.Synchronization.UserSynchronization.SynchronizationOption is turned off");
                return;
            }
            _log.debug("Bizlet invoked from the User Bizlet " );
            iUserSyncHandler = (IUserSyncHandler)
                OMWrapper.getObject 
                (IUserSyncHandler.class);
            // The bean's own sync action is passed alongside it, so the handler receives the
            // action unchanged from the bean.
            iUserSyncHandler.checkAndConsumeSyncEvent(userSyncBean, 
                                                      userSyncBean.getSyncAction());
            
        } catch (SynchronizationException ex) {
            _log.error("UserSyncBizletImpl: User Synchronization Exception", ex);
            // The handler is null only when its lookup failed, in which case no failure email can
            // be sent.
            if (iUserSyncHandler != null) {
                String sErrorMsg = SyncUtil.getErrorText(userSyncBean, ex, "processing Input");
                iUserSyncHandler.sendProcessingFailureEmail(sErrorMsg);
            }
            // A SynchronizationException is rethrown unchanged, while other ICCExceptions below
            // are wrapped.
            throw ex;
        } catch (ICCException iex) {
            _log.error("UserSyncBizletImpl: User Synchronization Exception", iex);
            if (iUserSyncHandler != null) {
                String sErrorMsg = SyncUtil.getErrorText(userSyncBean, iex, "processing Input");
                iUserSyncHandler.sendProcessingFailureEmail(sErrorMsg);
            }
            throw new SynchronizationException(iex);
        }
    }//end of receiveUserSync
}
