/*
 * Records one authentication event as a persisted AuthenticationEventBean, stamping it with the
 * event type, identity key and result code, and with the current user's key as both creator and
 * updater.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.AuthenticationConstants;
import com.selnolia.api.authentication.SPIAuthenticationLog;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.bean.simple.AuthenticationEventBean;
import com.selnolia.dcm.authentication.User;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AuthenticationLogImpl
 * 
 */
public class AuthenticationLogImpl implements SPIAuthenticationLog {

	/**
	 * LOGGER
	 */
	private static final Logger LOGGER = LogManager.getLogger(AuthenticationLogImpl.class);

    
    public void logEvent(Long eventType, Long iKey, Calendar d, Long resultCode) {
        try {
            AuthenticationEventBean aeb = new AuthenticationEventBean();
            aeb.setAuthenticationEventType(eventType);
            // A null identity key is stored as -1 instead.
            if(iKey == null) {
                 iKey = new Long(-1);
            }
            aeb.setIdentityKey(iKey);
            aeb.setResultCode(resultCode);
			User currUser = User.getCurrentUser();
			Long lcurrUser;
			// With no current user, both audit fields get
			// AuthenticationConstants.AUTH_UNKNOWN_IDENTITY.
			if (currUser == null) {
				lcurrUser = AuthenticationConstants.AUTH_UNKNOWN_IDENTITY;			
			} else {
				lcurrUser = ((currUser.getUserKey()));
			}

            aeb.setUpdatedBy(lcurrUser);
            aeb.setCreatedBy(lcurrUser);
            aeb.persist();            
        } catch (DataServicesException e) {
        	LOGGER.error("Unable to log Authentication Event", e);
        }
    }
   
}
