/*
 * Builds an LDAPNamespace from the credential criteria map, using only its "NameSpace" entry; that
 * namespace hands out LDAPIdentity objects whose passwords are checked against the configured LDAP
 * servers.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPINamespaceFactory;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LDAP implementation of the authentication namespace factories.
 */
public class LDAPNamespaceFactory implements SPINamespaceFactory {
    private static final Logger LOGGER = LogManager.getLogger(LDAPNamespaceFactory.class);

    /*
     * Creates a new LDAPNamespace object
     */
    @Override
    public SPIAuthenticationNamespace findNamespace(Map map) {
        // An absent key gives a null name, passed on unchecked; a non-String value fails the cast.
        String ns = (String) map.get("NameSpace");
        SPIAuthenticationNamespace namespace = new LDAPNamespace(ns);
        return namespace;
    }
}
