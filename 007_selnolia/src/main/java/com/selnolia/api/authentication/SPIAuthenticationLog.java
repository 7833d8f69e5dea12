package com.selnolia.api.authentication;

import java.util.Calendar;

/** Authentication Log SPI.
 * An interface for the log service that can be implemented
 * if you want to log changes that occur to your password database.
 * Simply pick which things you want to log. 
 */
public interface SPIAuthenticationLog {

    /**
     * eventTypes:
     * AUTHENTICATION_IDENTITY__CREATE_FAIL;
     * AUTHENTICATION_LOGIN_SUCCESS;
     * AUTHENTICATION_LOGIN_FAIL;
     * AUTHENTICATION_PASSWORD_CHANGE
     * FieldCodes:
     * PolicyCheckResult.FIELD_IDENTITY_KEY, when you don't the identitykey, the username could be null
     * PolicyCheckResult.FIELD_USER_KEY,
     * PolicyCheckResult.FIELD_USER_NAME,
     * PolicyCheckResult.FIELD_NAMESPACE,
     */
    public void logEvent(Long eventType, Long identityKey, Calendar eventTime, Long fieldCode);


}
