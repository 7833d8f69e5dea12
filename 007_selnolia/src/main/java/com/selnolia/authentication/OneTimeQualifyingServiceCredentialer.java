package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;

import java.util.Map;

public class OneTimeQualifyingServiceCredentialer extends QualifyingServiceCredentialer
{
    /** 
     * Simple guard stating whether we've authenticated before 
     */
    boolean hasDelivered = false;

    @Override
    public synchronized Credential authenticate(Object authority, Credential authorityCredential, Object bearer, 
                                                Map credentialCriteria)
    {
        /*
         * Ensure we have not already authenticated
         */
        if (hasDelivered)
        {
            return null;
        }
        
        /*
         * Delegate.
         */
        Credential credential = super.authenticate(authority, authorityCredential, bearer, credentialCriteria);
        
        /*
         * If authentication succeeded, invalidate further access
         */
        if (credential != null)    
        {
            hasDelivered = true;
        }
        
        return credential;
    }
    
}
