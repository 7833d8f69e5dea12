/*
 * Tests the service credentialers and the authority check that credentialers apply. The lenient
 * one issues to any bearer and logs an unknown identity. The object-mapped qualifying one issues
 * only to the exact classes in the test authority-list. The one-time variant issues once.
 * NoPasswordCredentialer needs a listed authority that presents a credential valid for itself.
 */
package com.selnolia.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selnolia.api.authentication.AuthenticationConstants;
import com.selnolia.api.authentication.AuthenticationEvent;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCreateEvent;
import com.selnolia.api.authentication.NoPasswordCredentialer;
import com.selnolia.api.authentication.ServiceCredentialer;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceCredentialerTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the platform with the test preferences, whose authority-list names
        // TestSPIs.Authority.
        TestSPIs.start();
    }

    @Test
    public void lenientIssuesToAnyBearerAndLogsUnknownIdentity() {
        LenientServiceCredentialer lenient = new LenientServiceCredentialer();
        List<AuthenticationEvent> events = new ArrayList<>();
        lenient.addListener(events::add);
        Object bearer = new Object();
        Credential credential = lenient.authenticate(bearer);
        assertTrue(credential.isValid(bearer));
        assertFalse(credential.isValid(new Object()));
        assertSame(lenient, credential.getCredentialer());
        assertTrue(events.get(0) instanceof CredentialCreateEvent);
        // TestSPIs records each log entry as {event type, identity key, result code}; the last
        // entry belongs to this issue.
        assertArrayEquals(new Long[] {AuthenticationConstants.AE_LOGIN_SUCCESS, AuthenticationConstants.AUTH_UNKNOWN_IDENTITY,
                AuthenticationConstants.AUTH_RESULT_SUCCESS}, TestSPIs.LOG.get(TestSPIs.LOG.size() - 1));
    }

    @Test
    public void qualifyingIssuesOnlyToClassesInAuthorityList() throws Exception {
        // The object map supplies the qualifying credentialer, which issues by the authority-list.
        ServiceCredentialer qualifying = (ServiceCredentialer) OMWrapper.getObject(ServiceCredentialer.class);
        List<AuthenticationEvent> events = new ArrayList<>();
        qualifying.addListener(events::add);
        Object authority = new TestSPIs.Authority();
        Credential credential = qualifying.authenticate(authority);
        assertTrue(credential.isValid(authority));
        // The credential carries an authority credential that is valid for the credentialer
        // itself.
        assertTrue(credential.getAuthorityCredential().isValid(qualifying));
        // exact class only: a subclass or another class is denied
        assertNull(qualifying.authenticate(new TestSPIs.Authority() { }));
        assertNull(qualifying.authenticate("service"));
        // The second recorded event, which follows the grant's event, must be a denial.
        assertTrue(events.get(1) instanceof ServiceCredentialDenyEvent);
    }

    @Test
    public void oneTimeQualifyingIssuesOnce() {
        OneTimeQualifyingServiceCredentialer oneTime = new OneTimeQualifyingServiceCredentialer();
        // A String bearer is not in the list, so it is refused without using up the single issue.
        assertNull(oneTime.authenticate(null, null, "service", null));
        assertNotNull(oneTime.authenticate(null, null, new TestSPIs.Authority(), null));
        // A second listed bearer is refused because this instance has already issued.
        assertNull(oneTime.authenticate(null, null, new TestSPIs.Authority(), null));
    }

    @Test
    public void credentialerAuthorityNeedsListedAuthorityWithOwnCredential() throws Exception {
        NoPasswordCredentialer noPassword = (NoPasswordCredentialer) OMWrapper.getObject(NoPasswordCredentialer.class);
        Map<String, String> criteria = new HashMap<>();
        criteria.put("NameSpace", "ns");
        criteria.put("UserName", "u1");
        Object authority = new TestSPIs.Authority();
        Credential authorityCredential = new LenientServiceCredentialer().authenticate(authority);
        assertNotNull(noPassword.authenticate(authority, authorityCredential, "session", criteria));

        Object stranger = new Object();
        Credential strangerCredential = new LenientServiceCredentialer().authenticate(stranger);
        // The stranger holds a valid credential of its own, but its class is not in the
        // authority-list.
        assertNull(noPassword.authenticate(stranger, strangerCredential, "session", criteria));
        BasicCredentialAuthorizer authorizer = new BasicCredentialAuthorizer();
        // The listed authority presents a credential that is valid only for the stranger, so the
        // check fails before the list is read.
        assertFalse(authorizer.verifyCredentialerAuthority(authority, strangerCredential, noPassword, "create"));
        assertFalse(authorizer.verifyCredentialerAuthority(authority, null, noPassword, "create"));
        criteria.put("UserName", "unknown");
        // TestSPIs' namespace returns no identity for login names starting with "unknown", so no
        // credential results.
        assertNull(noPassword.authenticate(authority, authorityCredential, "session", criteria));
    }
}
