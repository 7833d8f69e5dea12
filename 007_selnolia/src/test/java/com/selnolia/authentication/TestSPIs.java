package com.selnolia.authentication;

import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.authentication.PolicyLoadResult;
import com.selnolia.api.authentication.SPIAuthenticationLog;
import com.selnolia.api.authentication.SPIAuthenticationLogFactory;
import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPIIdentityMapper;
import com.selnolia.api.authentication.SPIIdentityMapperFactory;
import com.selnolia.api.authentication.SPINamespaceFactory;
import com.selnolia.api.authentication.SPIPasswordPolicyFactory;
import com.selnolia.api.authentication.SPIPolicyManager;
import com.selnolia.api.preferences.StandAloneInitHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Test-only implementations of the SPIs that 001 implements, mapped by the test ObjectMap.xml.
 */
public class TestSPIs {
    /**
     * Every log call appends {eventType, identityKey, resultCode}, dropping the event time; the
     * list is static and is never cleared here, so tests read its last entry.
     */
    static final List<Long[]> LOG = new ArrayList<>();
    /**
     * Set by loadPolicies; tests clear it to see whether init passed a URL.
     */
    static URL policyUrl;

    /** Starts the platform with the test init file (AuthenticationInitHelper) and preferences. */
    static void start() throws Exception {
        new StandAloneInitHelper().init("com/selnolia/authentication/test-init.xml",
                "com/selnolia/authentication/test-preferences.xml");
    }

    /** The one bearer class in the test authority-list. */
    public static class Authority {
    }

    /**
     * Builds a namespace named by the "NameSpace" criterion; it keeps no state, so each lookup
     * returns a new namespace object.
     */
    public static class NamespaceFactory implements SPINamespaceFactory {
        public SPIAuthenticationNamespace findNamespace(Map criteria) {
            String ns = (String) criteria.get("NameSpace");
            return new SPIAuthenticationNamespace() {
                public SPIIdentity getNamedIdentity(String login) {
                    // Logins starting with "unknown" have no identity, which is how the tests get
                    // refusals; any other login is accepted.
                    return login.startsWith("unknown") ? null : new Identity(this, login);
                }
                public SPIIdentity getAnonymousIdentity() {
                    // For namespace "ns" this gives "anonymous@ns".
                    return new Identity(this, "anonymous@" + ns);
                }
                public boolean isManagedByPasswordPolicy() {
                    // No identity here is subject to password policies.
                    return false;
                }
            };
        }
    }

    static class Identity implements SPIIdentity {
        final SPIAuthenticationNamespace namespace;
        final String login;
        Identity(SPIAuthenticationNamespace namespace, String login) {
            this.namespace = namespace;
            this.login = login;
        }
        public String getLoginName() { return login; }
        /**
         * The key is the login's hash code widened to long, so equal logins give equal keys.
         */
        public Long getIdentityKey() { return (long) login.hashCode(); }
        /**
         * No password ever matches.
         */
        public boolean isPasswordMatch(String pass) { return false; }
        public SPIAuthenticationNamespace getNamespace() { return namespace; }
        /**
         * Decided by prefix alone, so a named login starting with "anonymous" also counts as
         * anonymous.
         */
        public boolean isAnonymous() { return login.startsWith("anonymous"); }
    }

    /** Maps like 001's IdentityMapperFactory: through mapIdentity, Long with no null check. */
    public static class IdentityMapperFactory implements SPIIdentityMapperFactory {
        public SPIIdentityMapper getInstance(Class desiredClass) {
            // Long maps an identity to its key and SPIIdentity maps it to itself; other classes
            // fall through to null.
            if (desiredClass == Long.class) {
                return new SPIIdentityMapper() {
                    public Object mapIdentity(SPIIdentity identity) throws AuthenticationException {
                        return identity.getIdentityKey();
                    }
                };
            }
            if (desiredClass == SPIIdentity.class) {
                return new SPIIdentityMapper() {
                    public Object mapIdentity(SPIIdentity identity) {
                        return identity;
                    }
                };
            }
            return null;
        }
    }

    public static class LogFactory implements SPIAuthenticationLogFactory {
        public SPIAuthenticationLog findAuthenticationLog() {
            // The event time is not recorded, so tests can compare entries without depending on
            // the clock.
            return (eventType, identityKey, eventTime, resultCode) -> LOG.add(new Long[] {eventType, identityKey, resultCode});
        }
    }

    public static class PolicyFactory implements SPIPasswordPolicyFactory {
        public SPIPolicyManager findPolicyManager() {
            return new SPIPolicyManager() {
                public PolicyLoadResult loadPolicies(URL url) throws AuthenticationException {
                    // A locator that found no policy file passes null; the bundle message becomes
                    // the exception text.
                    if (url == null) {
                        throw new AuthenticationException(AuthenticationUtils.getRBString("CMGT_AUTHENTICATION_POLICY_FILE_MISSING"));
                    }
                    // Records the URL and reports success with code 0.
                    policyUrl = url;
                    return new PolicyLoadResult(0, "Done Loading");
                }
                // The remaining policy queries return null or do nothing.
                public ArrayList getPolicies() { return null; }
                public void showPolicies() { }
                public PolicyCheckResult checkCreationPolicies(Object target) { return null; }
                public PolicyCheckResult checkLoginPolicies(SPIIdentity target) { return null; }
                public PolicyCheckResult checkPasswordPolicies(Object target) { return null; }
            };
        }
    }
}
