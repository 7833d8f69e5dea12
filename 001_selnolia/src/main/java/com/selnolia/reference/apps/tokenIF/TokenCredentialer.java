/*
 * Authenticates a bearer by running a fixed, ordered chain of credential tests, each taking the
 * same four arguments and returning null to pass or a BadCredential to stop. authenticate walks
 * the chain and returns the first non-null result, turning an all-null run into a failure. The
 * final test supplies a namespace, an authority URL and a filled-in POST string to
 * TokenValidationTest. The namespace comes from the SPINamespaceFactory in the object manager. The
 * URL and POST template are read from preferences under a namespace-suffixed key, falling back to
 * the plain key. The order matters: the enable switch is checked first, and the null checks run
 * before the tests that dereference those values.
 */
package com.selnolia.reference.apps.tokenIF;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialerException;
import com.selnolia.api.authentication.SPIAuthority;
import com.selnolia.api.authentication.SPINamespaceFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.authentication.BasicPasswordCredentialer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class
TokenCredentialer
    extends BasicPasswordCredentialer
    implements Serializable
{
    
    /**
     * Shared by every test; properties are looked up on each authentication rather than copied
     * into fields.
     */
    private static final Preferences      PREFERENCES =  Preferences.getPreferences();
    
    private static final Logger           LOGGER = LogManager.getLogger(TokenCredentialer.class);
    

    /** Enable switch */
    public static final String PROP_TOKEN_AUTHORIZATION_ENABLE =
        "com.selnolia.reference.apps.tokenIF.enable";
    
    /** URL to process the authenticate request 
     */
    public static final String PROP_TOKEN_AUTHORITY_URL =
        "com.selnolia.reference.apps.tokenIF.url";
    
    /** Post template */
    public static final String PROP_TOKEN_AUTHORITY_POST_TEMPLATE =
        "com.selnolia.reference.apps.tokenIF.postTemplate";
    

    /** xpath utility string constants
     */
    private static final String XPATH_AUTH_RESULT_ATTRIBUTE =
        "/YantraAuthentication/@Authenticated";

    
    /** Content-type for the authorization HTTP POST request
     */
    private static final String POST_CONTENT_TYPE = "application/x-www-form-urlencoded";
    
    
    private static final long serialVersionUID = 7987721830484739366L;
    
    
    /** Ordered array of credentialing tests
     */
    private final CredentialTest[]  tests;
    
    
    /** Verify that the Credentialing authority has permission. By default this
     *  comparison will always be true, so a non-null result is only possible when
     *  the actual credential has been discarded or replaced.
     */
    private final CredentialTest    authorityHasPermissionTest = new CredentialTest()
    {
        /** Verify that the authority has permission. By default this will always be
         *  true, so a non-null result is only possible if the authority should be
         *  null or is not the intended authority.
         */
        public Credential execute(Object                  authority,
                                  Credential              authorityCredential,
                                  Object                  bearer,
                                  Map                     credentialCriteria)
        {
            // A null errorCause means the check passed; the same pattern is used by every test
            // below.
            Object    errorCause = null;
            
            // A false result makes this test stop the chain with a BadCredential.
            if (verifyAuthority(authority, authorityCredential) == false)
            {
                errorCause = "Authority does not have permission";
            }
            // Logs the cause on each run, which is null when the check passed.
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.error("authorityHasPermission: errorCause = " + errorCause);
            }
            // Returning null lets authenticate move to the next test. The BadCredential records
            // this credentialer, the authority credential, the bearer and the cause, and
            // getErrorMessage later exposes that cause for the warning log.
            return ((errorCause == null) ? null : new BadCredential(
                TokenCredentialer.this, authorityCredential, bearer, TokenCredentialer.this, errorCause));
        }
    };

    
    /** Verify that token authorization is enabled
     */
    private final CredentialTest    tokenAuthorizationEnabledTest = new CredentialTest()
    {
        public Credential execute(Object                  authority,
                                  Credential              authorityCredential,
                                  Object                  bearer,
                                  Map                     credentialCriteria)
        {
            
            Object    errorCause = null;
            
            // Boolean.valueOf(String) is true only for "true", ignoring case. A missing or
            // misspelled property therefore disables token authorization, and because this is the
            // first test every authentication then fails.
            if (Boolean.valueOf(PREFERENCES.getProperty(TokenCredentialer.PROP_TOKEN_AUTHORIZATION_ENABLE)).booleanValue() == false)
            {
                errorCause = "Token authorization is disabled";
            }
            return ((errorCause == null) ? null : new BadCredential(
                TokenCredentialer.this, authorityCredential, bearer, TokenCredentialer.this, errorCause));
        }
    };
    
    
    /** Verify that we have a bearer to work with
     */
    private final CredentialTest    bearerNotNullTest = new CredentialTest()
    {
        public Credential execute(Object                  authority,
                                  Credential              authorityCredential,
                                  Object                  bearer,
                                  Map                     credentialCriteria)
        {
            
            Object    errorCause = null;
            
            if (bearer == null)
            {
                errorCause = "Null bearer";
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("TokenCredentialer: Cannot authenticate a null bearer");
                }
            }
            return ((errorCause == null) ? null : new BadCredential(
                TokenCredentialer.this, authorityCredential, bearer, TokenCredentialer.this, errorCause));
        }
    };

    
    /** Verify that we have an authority to work with
     */
    private final CredentialTest    authorityNotNullTest = new CredentialTest()
    {
        public Credential execute(Object                  authority,
                                  Credential              authorityCredential,
                                  Object                  bearer,
                                  Map                     credentialCriteria)
                              throws CredentialerException
        {
            
            Object      errorCause = null;
            
            // Only presence is checked here; authorityCredentialIsValidTest later passes the
            // authority to isValid.
            if (authority == null)
            {
                errorCause = "Null authority";
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("TokenCredentialer: Cannot work with a null authority");
                }
            }
            return ((errorCause == null) ? null : new BadCredential(
                TokenCredentialer.this, authorityCredential, bearer, TokenCredentialer.this, errorCause));
        }
    };

    
    /** Verify that we have an authority credential
     */
    private final CredentialTest    authorityCredentialNotNullTest = new CredentialTest()
    {
        public Credential execute(Object                  authority,
                                  Credential              authorityCredential,
                                  Object                  bearer,
                                  Map                     credentialCriteria)
                              throws CredentialerException
        {
            
            Object      errorCause = null;
            
            // Must run before authorityCredentialIsValidTest, which calls isValid on this value
            // without its own null check.
            if (authorityCredential == null)
            {
                errorCause = "Null authorityCredential";
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("TokenCredentialer: Cannot work with a null authority credential");
                }
            }
            return ((errorCause == null) ? null : new BadCredential(
                TokenCredentialer.this, authorityCredential, bearer, TokenCredentialer.this, errorCause));
        }
    };

    
    /** Verify that the authority is valid
     */
    private final CredentialTest    authorityCredentialIsValidTest = new CredentialTest()
    {
        public Credential execute(Object                  authority,
                                  Credential              authorityCredential,
                                  Object                  bearer,
                                  Map                     credentialCriteria)
        {
            
            Object      errorCause = null;
            
            // Safe from a null dereference only because authorityCredentialNotNullTest has already
            // rejected a null credential.
            if (authorityCredential.isValid(authority) == false)
            {
                errorCause = "Invalid authorityCredential";
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("TokenCredentialer: Cannot work with an invalid authority credential");
                }
            }
            return ((errorCause == null) ? null : new BadCredential(
                TokenCredentialer.this, authorityCredential, bearer, TokenCredentialer.this, errorCause));
        }
    };

    
    /** Verify that a user name was submitted.
     */
    private final CredentialTest    userNotNullTest = new CredentialTest()
    {
        public Credential execute(Object                  authority,
                                  Credential              authorityCredential,
                                  Object                  bearer,
                                  Map                     credentialCriteria)
        {
            
            Object    errorCause = null;
            
            // containsKey checks presence only, so a key mapped to null passes. A null
            // credentialCriteria map throws NullPointerException here, and authenticate does not
            // catch it.
            if (credentialCriteria.containsKey(PROP_LOGIN_NAME) == false)
            {
                errorCause = PROP_LOGIN_NAME + " not provided";
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("TokenCredentialer: " + errorCause);
                }
            }
            return ((errorCause == null) ? null : new BadCredential(
                TokenCredentialer.this, authorityCredential, bearer, TokenCredentialer.this, errorCause));
        }
    };

    /** Verify that a namespace was submitted.
     */
    private final CredentialTest    namespaceNotNullTest = new CredentialTest()
    {
        public Credential execute(Object                  authority,
                                  Credential              authorityCredential,
                                  Object                  bearer,
                                  Map                     credentialCriteria)
        {
            
            Object    errorCause = null;
            
            // Presence only, as with the login name. The namespace value itself is resolved later
            // through the namespace factory in tokenValidatorTest.
            if (credentialCriteria.containsKey(SPIAuthority.CRITERIA_NAMESPACE) == false)
            {
                errorCause = SPIAuthority.CRITERIA_NAMESPACE + " not provided";
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("TokenCredentialer: " + errorCause);
                }
            }
            return ((errorCause == null) ? null : new BadCredential(
                TokenCredentialer.this, authorityCredential, bearer, TokenCredentialer.this, errorCause));
        }
    };

    
    /** Validate a token
     */
    private final CredentialTest    tokenValidatorTest = new TokenValidationTest()
    {
        
        /** Accessor for the namespace
         */
        public String getNamespace(Object bearer, Map credentialCriteria)
        {
            // attempt to resolve the namespace.
            return TokenCredentialer.getNamespaceFactory().getNamespaceInstance(
                (String)(credentialCriteria.get(TokenCredentialer.this.PROP_LOGIN_NAME)),
                (String)(credentialCriteria.get(SPIAuthority.CRITERIA_NAMESPACE)));
            
        }


        /** Accessor for the Authorization URL
         */
        public String getAuthorizationURL(String namespace)
        {
            // With namespace "east" this reads PROP_TOKEN_AUTHORITY_URL + ".east", falling back to
            // the unsuffixed key's value. A null namespace goes straight to the unsuffixed key.
            return (
                (namespace == null) ? PREFERENCES.getProperty(PROP_TOKEN_AUTHORITY_URL) :
                                      PREFERENCES.getProperty(
                                          PROP_TOKEN_AUTHORITY_URL + "." + namespace, PREFERENCES.getProperty(PROP_TOKEN_AUTHORITY_URL)));
        }


        
        /** Accessor for the Authorization HTTP POST string
         */
        public String getPostString(String namespace,
                                    Object bearer,
                                    Map credentialCriteria,
                                    String token)
        {
            // Resolved the same way as the authority URL: first the namespace-suffixed template
            // key, then the plain one.
            String    postString =
                (namespace == null) ? PREFERENCES.getProperty(PROP_TOKEN_AUTHORITY_POST_TEMPLATE) :
                                    PREFERENCES.getProperty(
                                        PROP_TOKEN_AUTHORITY_POST_TEMPLATE + "." + namespace,
                                        PREFERENCES.getProperty(PROP_TOKEN_AUTHORITY_POST_TEMPLATE));
            
            // Checked only when assertions are enabled. Otherwise a null template reaches
            // resolveTemplate, where calling replace on it throws NullPointerException.
            assert (postString != null);
            
            // The token and login name are the only values substituted. The login name is cast to
            // String in resolveTemplate, so a non-String value throws ClassCastException, and a
            // null token or name makes String.replace throw NullPointerException.
            HashMap        map = new HashMap();
            
            map.put(PROP_LOGIN_TOKEN, token);
            map.put(PROP_LOGIN_NAME, credentialCriteria.get(PROP_LOGIN_NAME));
            
            return resolveTemplate(postString, map);
        }
        
        
    };

    
    
    /** Array of all the tests in order.
     */
    {
        // Instance initializers and field initializers run in textual order, so every test field
        // above is already set here. Array order is execution order: enable switch, authority and
        // credential checks, bearer, criteria keys, then token validation.
        tests = new CredentialTest[] {
            tokenAuthorizationEnabledTest,
            authorityNotNullTest,
            authorityCredentialNotNullTest,
            authorityCredentialIsValidTest,
            authorityHasPermissionTest,
            bearerNotNullTest,
            userNotNullTest,
            namespaceNotNullTest,
            tokenValidatorTest
        };
    }

    
    
    // ################################
    // Public methods
    // ################################
    
    
    /** Implementation of the nominal method within the class, or its overriders.
     */
    @Override
    public Credential authenticate(Object                   authority,
                                   Credential               authorityCredential,
                                   Object                   bearer,
                                   Map                      credentialCriteria)
    {
        // set the resulting credential to be returned by the authentication
        Object resultingCredential = null;

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.error("authenticate: credentialCriteria=" + credentialCriteria);
        }
        
        // iterate over the tests
        for (int index = 0; index < tests.length; index ++)
        {
            // Tests are not wrapped in try-catch, so any runtime exception, such as the
            // CredentialerException from getNamespaceFactory, propagates to the caller of
            // authenticate.
            CredentialTest    test = tests[index];
            
            // execute the test using the input parameters - note that we don't
            // use try-catch here, defering that responsibility to the client
            resultingCredential = test.execute(
                authority, authorityCredential, bearer, credentialCriteria);
            
            // a non-null credential result indicates that the execution process
            // should stop
            if (resultingCredential != null)
            {
                // The first non-null result wins; later tests never run, so they may rely on the
                // earlier checks having passed.
                break;
            }
        }
        
        // Every test returned null, including the token validation test. This is reported as a
        // failure rather than returning null, so success has to come as a non-null,
        // non-BadCredential result from a test.
        if (resultingCredential == null)
        {
            // strange condition
            resultingCredential = new BadCredential(
                this, authorityCredential, bearer, this, "Unresolved Credentialing process");
        }
        
        // Only failures are logged at warn; a successful credential is returned silently.
        if (resultingCredential instanceof BadCredential)
        {
            // error logging
            LOGGER.warn("TokenCredentialer failure: " +
                ((BadCredential)(resultingCredential)).getErrorMessage());
        }

        return (Credential)resultingCredential;
    }
    
    
    // ################################
    // Helper methods
    // ################################
    
    
    /** Resolve a template string with a substitution map
     */
    private String resolveTemplate(String template, Map values)
    {
        // Each map key is replaced everywhere it appears as ${key}. For example, the template
        // "u=${k}" with {k:"bob"} becomes "u=bob". Placeholders with no matching key are left as
        // they are. HashMap iteration order is not fixed, so a substituted value that itself
        // contains ${...} may or may not be expanded.
        Iterator  keyIterator = values.keySet().iterator();
        String    result = template;
        
        while (keyIterator.hasNext())
        {
            String    key = (String)(keyIterator.next());
            String    value = (String)(values.get(key));
            
            // String.replace matches literally, not as a regex, so characters such as '$' and '{'
            // need no escaping.
            result = result.replace("${" + key + "}", value);
        }
        
        return result;
    }


    
    /** Accessor for the root SPI namespace factory
     */
    static SPINamespaceFactory    getNamespaceFactory()
    {
        SPINamespaceFactory    factory = null;
        
        try
        {
            // Looked up on every call rather than cached.
            factory = (SPINamespaceFactory)(OMWrapper.getObject(SPINamespaceFactory.class));
        }
        catch (ObjMgrException e)
        {
            // this one's not going to ride out
            throw new CredentialerException("Configuration failure: cannot obtain SPINamespaceFactory: " + e);
        }
        
        return factory;
    }

    
}
