/*
 * Supplies the password policy manager: each call logs at debug level and returns whatever
 * PolicyManagerImpl.getPMI() gives, so any sharing of that manager rests there.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.SPIPasswordPolicyFactory;
import com.selnolia.api.authentication.SPIPolicyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PasswordPolicyFactory implements SPIPasswordPolicyFactory {
    private static final Logger LOGGER = LogManager.getLogger(PasswordPolicyFactory.class);

    public SPIPolicyManager findPolicyManager() {
        LOGGER.debug("findPolicyManager");
        return PolicyManagerImpl.getPMI();
    }
}
