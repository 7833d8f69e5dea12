/*
 * Maps an identity to the User built for it, but only for UserBeanIdentity; any other identity, or
 * null, is logged as an error and yields null.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPIIdentityMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserIdentityMapper implements SPIIdentityMapper
{
    private static final Logger LOGGER = LogManager.getLogger(UserIdentityMapper.class);
    
    public Object getMappedObject(SPIIdentity spiIdentity)
    {
        if (spiIdentity instanceof UserBeanIdentity)
        {
            UserBeanIdentity identity = (UserBeanIdentity)spiIdentity;
            // This User can itself be null when its construction failed.
            return identity.getUser();
        }
        else
        {
            LOGGER.error("Failed attempt to map unknown identity: "+spiIdentity);
            return null;
        }
    }

}
