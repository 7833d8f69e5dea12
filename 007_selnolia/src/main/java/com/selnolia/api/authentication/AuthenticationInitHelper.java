/*
 * Loads the password policies at module start-up. It reads the passwordPoliciesFilename
 * preference, resolves that name through the ResourceLocator passed to init, and hands the
 * resulting URL to the policy manager obtained from InternalObjectFactory.
 */
package com.selnolia.api.authentication;

import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.initialization.Initable;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.authentication.InternalObjectFactory;

import java.net.URL;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationInitHelper implements Initable {
    private static final Logger log = LogManager.getLogger(AuthenticationInitHelper.class);
    /**
     * This preferences object is created once, when the class loads, and every call to init shares
     * it.
     */
    private static final Preferences preferences;

    static {
        preferences = Preferences.getPreferences("com.selnolia.authentication");
    }


    @Override
    public void init(List initParams, List configFragments, ResourceLocator resourceLocator) throws InitManagerException {
        log.info("Initializing Authentication module");
        SPIPasswordPolicyFactory fac = InternalObjectFactory.getPasswordPolicyFactory();
        SPIPolicyManager pl = fac.findPolicyManager();
        try {
            // If the preference is not set, the empty string becomes the resource name that is
            // looked up.
            String param = preferences.getString("passwordPoliciesFilename", "");
            ResourceEntry re = resourceLocator.getResourceEntry(param);
            URL url = null;
            if (null != re) {
                url = re.getUrl();
                log.info("  URL for the fragment[" + param + "] is [" + url + "]");
            } else {
                log.warn("Can't locate the resource[" + param + "]");
            }
            // When the resource cannot be found, url is still null and is passed on as null.
            pl.loadPolicies(url);
        } catch (AuthenticationException e) {
            // Only AuthenticationException is wrapped here, so runtime exceptions pass through
            // unchanged.
            throw new InitManagerException(e);
        }

    }
}
