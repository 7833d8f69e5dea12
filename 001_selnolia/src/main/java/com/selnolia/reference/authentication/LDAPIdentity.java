package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.AuthenticationRuntimeException;
import com.selnolia.api.authentication.ConfigurationException;
import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.dcm.authentication.User;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements an SPIIdentity that gets its info from a LDAP server
 */
public class LDAPIdentity implements SPIIdentity, UserAwareIdentity {

    private static final Logger LOGGER = LogManager.getLogger(LDAPIdentity.class);
    private final String m_userLogin;
    private User m_user = null;
    private final SPIAuthenticationNamespace m_namespace;
    private final boolean m_isAnonymous;

    public static final String PASSWD_KEY = "Encrypted";

    protected static final String DEFAULT_NAMESPACE_ATTRIBUTE_NAME = "Namespace";

    public LDAPIdentity(SPIAuthenticationNamespace namespace, String ul, boolean isAnonymous) {
        m_namespace = namespace;
        m_userLogin = ul;
        m_isAnonymous = isAnonymous;
    }

    @Override
    public Object getAuthUserBean() {
        return null;
    }

    /**
     * Gets the Unique user key of the identity.
     */
    public Long getIdentityKey() {
        User user = getUser();
        return user == null ? null : user.getUserKey();
    }

    /**
     * If you want to provide a non-null result, this needs to
     * match exactly with UserBean.getUserLogin().
     */
    public String getLoginName() {
        return m_userLogin;
    }

    /**
     * Returns the namespace that this identity came from.
     */
    public SPIAuthenticationNamespace getNamespace() {
        return m_namespace;
    }

    /**
     * Checks to see whether the given password matches the one provided by this identity.
     */
    public boolean isPasswordMatch(String password) {
        return validateUser(m_userLogin, password);
    }

    public boolean validateUser(String login, String passwd) {
        // Check contents of input parameters:

        boolean isValid = false;

        if (login != null && login.length() != 0 && passwd != null && passwd.length() != 0) {

            // Get the LDAP URL, BaseDN, SecurityAuthentication parameters:

            String ldapURLs = LegacyPreferences.getProperty("LDAP.LDAPURLs");

            String baseDN = LegacyPreferences.getProperty("LDAP.BaseDN");

            String securityAuth = LegacyPreferences.getProperty("LDAP.SecurityAuthentication");

            Vector ldapURLList = new Vector(5, 2);

            if (ldapURLs != null && ldapURLs.length() > 0) {
                StringTokenizer st = new StringTokenizer(ldapURLs, ",");
                while (st.hasMoreTokens()) {
                    ldapURLList.addElement(st.nextToken());
                }
            }

            // Throw an exception if no servers were specified:
            if (ldapURLList.size() == 0) {
                throw new ConfigurationException("Empty LDAP URL.");
            }

            String currentURL = "";
            int currentCount = 0;
            boolean flag = true;

            while (flag) {
                if (currentCount >= ldapURLList.size()) {
                    throw new ConfigurationException("Found no servers in ldap url list: " + ldapURLs);
                }

                currentURL = ((String) ldapURLList.elementAt(currentCount)).trim();

                currentCount++;

                // Set up the environment for creating the initial context:
                Hashtable env = new Hashtable();
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

                env.put(Context.PROVIDER_URL, currentURL);

                // If SecAuth not specified, then use simple:

                if (securityAuth == null) {
                    securityAuth = "simple";
                }

                env.put(Context.SECURITY_AUTHENTICATION, securityAuth);

                if (baseDN == null) {
                    baseDN = "";
                }

                env.put(Context.SECURITY_PRINCIPAL, "uid=" + Rdn.escapeValue(login) + ",ou=People," + baseDN);

                // Use the password with the environment:
                env.put(Context.SECURITY_CREDENTIALS, passwd);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("LDAP URL:" + currentURL);
                    // Never log the password
                    Hashtable loggedEnv = new Hashtable(env);
                    loggedEnv.remove(Context.SECURITY_CREDENTIALS);
                    LOGGER.debug("Calling ldap w/: " + loggedEnv.toString());
                }
                DirContext ctx = null;

                // Determine if user is valid or not:

                try {
                    // Create initial context:
                    ctx = new InitialDirContext(env);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Got the LDAP context");
                    }

                    /**
                     * If invalid uid, exception will be thrown; if successful, set parameters:
                     * Also, set valid parameters to true.
                     */
                    flag = false;

                    isValid = true;
                } catch (AuthenticationException ae) {
                    // Rejected by the server; the credentials are not valid:
                    flag = false;
                    isValid = false;
                } catch (CommunicationException ce) {
                    // Should be called when ldap server is unavailable.
                    throw new LDAPNamespaceException(ce);
                } catch (NamingException ne) {
                    throw new LDAPNamespaceException(ne);
                } finally {

                    // Make sure to close ldap context:
                    try {
                        if (ctx != null) {
                            ctx.close();
                        }
                    } catch (NamingException e1) {
                        LOGGER.error(e1);
                    }
                }
            }

        }

        return isValid;
    }

    /**
     * Returns user.
     */
    @Override
    public User getUser() {
        if (m_user == null) {
            m_user = constructDCMUser(m_userLogin);
        }
        return m_user;
    }

    /**
     * This method queries the db for this user and converts the UserBean to a User object.
     */
    private User constructDCMUser(String login) {
        User localUser = null;
        try {
            UserBean ucb = (UserBean) OMWrapper.getObject(UserBean.class);
            ucb.setUserLogin(login);
            DataContext dataContext = new DataContext();
            dataContext.disableAccessCheck();
            ucb.restore(dataContext, null);
            localUser = (User) OMWrapper.getObject(User.class, ucb);
        } catch (NoDataFoundException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("User \"" + login + "\" not found.", e);
            }
            localUser = null;
        } catch (ObjMgrException e) {
            throw new ConfigurationException("Mapping UserBean.class or User.class", e);
        } catch (DataServicesException e) {
            throw new AuthenticationRuntimeException("Retrieving user: " + login, e);
        }
        return localUser;
    }

    /**
    * @see com.selnolia.api.authentication.SPIIdentity#isAnonymous()
    */
    public boolean isAnonymous() {
        return m_isAnonymous;
    }

    @Override
    public String toString() {
        return "LDAPIdentity(" + getLoginName() + ")";
    }
}
