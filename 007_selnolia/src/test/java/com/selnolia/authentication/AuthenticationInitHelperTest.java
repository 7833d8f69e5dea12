/*
 * Checks how authentication starts up. The policy file named in the test preferences must reach
 * the policy manager. A locator that finds no resource must stop init. Every message key constant
 * must resolve to text in the resource bundle.
 */
package com.selnolia.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnolia.api.authentication.AuthenticationConstants;
import com.selnolia.api.authentication.AuthenticationInitHelper;
import com.selnolia.api.authentication.AuthenticationResourceBundleConstants;
import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.ResourceBundle;

import org.junit.Test;

public class AuthenticationInitHelperTest {

    @Test
    public void loadsPolicyFileNamedInPreferences() throws Exception {
        // Clearing the URL first proves that start() itself handed a URL to TestSPIs' policy
        // manager.
        TestSPIs.policyUrl = null;
        TestSPIs.start();
        assertTrue(TestSPIs.policyUrl.toString().endsWith("com/selnolia/authentication/test-policies.xml"));
        // Opening and closing the stream fails the test if the URL points at no readable resource.
        TestSPIs.policyUrl.openStream().close();
    }

    @Test(expected = InitManagerException.class)
    public void missingPolicyFileStopsInit() throws Exception {
        TestSPIs.start();
        // This locator returns null for every name, so no policy URL is found; TestSPIs'
        // loadPolicies then throws on the null URL, and init must surface that as
        // InitManagerException.
        new AuthenticationInitHelper().init(Collections.emptyList(), Collections.emptyList(), new ResourceLocator() {
            public ResourceEntry getResourceEntry(String name) {
                return null;
            }
        });
    }

    @Test
    public void bundleHoldsEveryMessageKey() throws Exception {
        ResourceBundle bundle = ResourceBundle.getBundle(AuthenticationConstants.RB_NAME);
        // Each public field's static value is read as a key, so every public field there must hold
        // a String; getString throws when a key is missing, which fails the test.
        for (Field key : AuthenticationResourceBundleConstants.class.getFields()) {
            assertTrue(key.getName(), bundle.getString((String) key.get(null)).length() > 0);
        }
        // Checks that the message fills its placeholder with the argument.
        assertEquals("Invalid password initialization method: Other",
                MessageFormat.format(bundle.getString("CMGT_AUTHENTICATION_INVALID_INIT_POLICY"), "Other"));
    }
}
