/*
 * Builds a MultiTenantNamespace from the credential criteria map's "NameSpace" entry; that
 * namespace resolves a login against active user records in the namespace and rejects a login
 * matching more than one.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPINamespaceFactory;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UserBean implementation of the authentication namespace factories.
 */
public class MultiTenantNamespaceFactory implements SPINamespaceFactory {
    private static final Logger LOGGER = LogManager.getLogger(MultiTenantNamespaceFactory.class);

    /*
    * Creates a new MultiTenantNamespace object
    */
    @Override
    public SPIAuthenticationNamespace findNamespace(Map map) {
        // A non-String value fails the cast; an absent key passes a null name on unchecked.
        String ns = (String) map.get("NameSpace");
        SPIAuthenticationNamespace namespace = new MultiTenantNamespace(ns);
        return namespace;
    }
}
