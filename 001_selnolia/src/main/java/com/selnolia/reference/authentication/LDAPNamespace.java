package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPIIdentity;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements an SPIAuthenticationNamespace that gets its info from a LDAP server
 */
public class LDAPNamespace implements SPIAuthenticationNamespace, Serializable {
    private static final Logger LOGGER = LogManager.getLogger(LDAPNamespace.class);
    private String m_NameSpace = null;
    private MultiTenantNamespace m_multiTenantNamespace;

    public LDAPNamespace(String ns) {
        m_NameSpace = ns;
        m_multiTenantNamespace = new com.selnolia.reference.authentication.MultiTenantNamespace(ns);
    }

    /**
     * Returns an LDAPIdentity for the login in this namespace; the password
     * is checked against the LDAP server when the identity is validated.
     */
    @Override
    public SPIIdentity getNamedIdentity(String login) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getNamedIdentity(" + login + ")");
        }
        LDAPIdentity userBeanIdentity = new LDAPIdentity(this, login, false);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getNamedIdentity(" + login + "): " + userBeanIdentity);
        }
        return userBeanIdentity;
    }

    public SPIIdentity getAnonymousIdentity() {
        SPIIdentity userBeanIdentity = this.m_multiTenantNamespace.getAnonymousIdentity();
        return userBeanIdentity;
    }

    /**
     * Returns a flag indicating whether password should be managed by
     * Password Policy.
     */
    public boolean isManagedByPasswordPolicy() {
        return false;
    }

    @Override
    public String toString() {
        return "LDAPNamespace(" + m_NameSpace + ")";
    }
}
