package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPINamespaceFactory;
import com.selnolia.api.preferences.LegacyPreferences;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Meant to be used in situations where you have an LDAP namespace, but
 * also local namespaces.  If the credentials received specify the
 * LDAP namespace, then it supplies those.  Otherwise, it assumes a
 * local namespace.
 *
 * To determine the LDAP namespace name, it reads the value of the
 * "LDAP.tenantNamespaceName" preferences property.
 */
public class MixedLDAPLocalNamespaceFactory implements SPINamespaceFactory {
    private static final Logger LOGGER = LogManager.getLogger(MixedLDAPLocalNamespaceFactory.class);

    /*
     * Creates a new LDAPNamespace or MultiTenantNamespace object
     */
    @Override
    public SPIAuthenticationNamespace findNamespace(final Map credentialCriteria) {
        final String ns = (String) credentialCriteria.get("NameSpace");
        final String tenantNamespaceName = LegacyPreferences.getString("LDAP.tenantNamespaceName", "");
        final boolean enableLDAP = LegacyPreferences.getBoolean("LDAP.EnableLDAPAuthentication", false);

        // Use LDAP if the namespace matches the LDAP namespace and if LDAP is enabled:

        final SPIAuthenticationNamespace namespace;

        if (tenantNamespaceName.equals(ns) && enableLDAP) {
            namespace = new LDAPNamespace(ns);
        } else {
            namespace = new MultiTenantNamespace(ns);
        }

        if (LOGGER.isDebugEnabled()) {
            String name = namespace.getClass().getName();
            String shortName = name.substring(Math.min(name.lastIndexOf('.') + 1, name.length()));
            LOGGER.debug("Creating " + shortName + " namespace \"" + ns + "\"");
        }

        return namespace;
    }
}
