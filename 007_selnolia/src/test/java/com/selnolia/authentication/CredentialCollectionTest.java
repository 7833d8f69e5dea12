/*
 * Exercises the credential collection and the credential propagator with credentials issued
 * through the object-mapped NoPasswordCredentialer. A listed TestSPIs.Authority, holding a
 * credential from LenientServiceCredentialer, acts as the authority for every login. The
 * collection test ranks identities as credentials come and go. The propagator test reissues a
 * credential to a new bearer and checks when it refuses.
 */
package com.selnolia.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selnolia.api.authentication.AnonymousCredentialer;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.CredentialPropagator;
import com.selnolia.api.authentication.NoPasswordCredentialer;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class CredentialCollectionTest {
    /**
     * An instance of the one class in the test authority-list, so credentialers accept it as
     * authority.
     */
    static Object authority = new TestSPIs.Authority();
    static Credential authorityCredential;

    @BeforeClass
    public static void start() throws Exception {
        TestSPIs.start();
        // LenientServiceCredentialer issues to any bearer, giving the authority a credential valid
        // for itself, which BasicCredentialAuthorizer requires.
        authorityCredential = new LenientServiceCredentialer().authenticate(authority);
    }

    /**
     * Logs the user into namespace ns for the given bearer; user names starting with "unknown" get
     * no identity from TestSPIs' namespace.
     */
    static Credential login(Object bearer, String user) throws Exception {
        Map<String, String> criteria = new HashMap<>();
        criteria.put("NameSpace", "ns");
        criteria.put("UserName", user);
        return ((NoPasswordCredentialer) OMWrapper.getObject(NoPasswordCredentialer.class))
                .authenticate(authority, authorityCredential, bearer, criteria);
    }

    /**
     * An overload with the same name that reads the login name back from an identity; the identity
     * must be an SPIIdentity.
     */
    static String login(Object identity) {
        return ((SPIIdentity) identity).getLoginName();
    }

    @Test
    public void bestIdentityRanksByCredibilityList() throws Exception {
        CredentialCollection collection = ThreadCredentialCollectionFactory.getInstance().getCollection();
        Map<String, String> criteria = new HashMap<>();
        criteria.put("NameSpace", "ns");
        // A service credential, an anonymous one and a named one are all held for the same bearer,
        // so ranking decides which identity wins.
        collection.add(new LenientServiceCredentialer().authenticate("session"));
        collection.add(((AnonymousCredentialer) OMWrapper.getObject(AnonymousCredentialer.class))
                .authenticate(authority, authorityCredential, "session", criteria));
        Credential user = login("session", "u1");
        collection.add(user);
        assertEquals("u1", login(collection.getBestIdentity(SPIIdentity.class)));
        collection.remove(user);
        // With the named credential removed, the anonymous identity "anonymous@" plus the
        // namespace is the best left.
        assertEquals("anonymous@ns", login(collection.getBestIdentity(SPIIdentity.class)));
        // No credential identifies a Date, so the lookup yields null rather than failing.
        assertNull(collection.getBestIdentity(Date.class));
        // Empties the collection so the credentials added here do not stay in it.
        collection.reset();
    }

    @Test
    public void propagatorReissuesToNewBearer() throws Exception {
        Object parent = new Object();
        Object child = new Object();
        Credential source = login(parent, "u2");
        CredentialPropagator propagator = (CredentialPropagator) OMWrapper.getObject(CredentialPropagator.class);
        // Reissues the parent's credential to the child; parent is the bearer that presents the
        // source.
        Credential copy = propagator.authenticate(authority, authorityCredential, child, source, parent);
        assertTrue(copy.isValid(child));
        assertFalse(copy.isValid(parent));
        assertSame(source.getCredentialer(), copy.getCredentialer());
        assertSame(source.getAuthorityCredential(), copy.getAuthorityCredential());
        assertEquals("u2", login(copy.getIdentifiedObject(SPIIdentity.class)));
        // the source must be valid for the bearer presenting it, the authority credential for the authority
        assertNull(propagator.authenticate(authority, authorityCredential, child, source, child));
        // The authority credential is valid for the authority object, not for this new one.
        assertNull(propagator.authenticate(new Object(), authorityCredential, child, source, parent));
        source.invalidate();
        // Once invalidated, the source can no longer be propagated.
        assertNull(propagator.authenticate(authority, authorityCredential, child, source, parent));
    }
}
