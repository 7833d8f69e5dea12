/*
 * Authenticates a user by namespace, user name and password taken from the criteria map.
 * Authority, authorization and bearer failures and a missing user name return null with no event,
 * while a missing namespace, unknown user, disallowed or wrong password, or failed login policy
 * yield an InvalidCredential holding a PolicyCheckResult. Each credential built goes through
 * constructEvent, which publishes a create event for a valid one and a failure event otherwise,
 * and is then returned.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.AuthenticationAPI;
import com.selnolia.api.authentication.AuthenticationEvent;
import com.selnolia.api.authentication.AuthenticationFactory;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.PasswordCredentialer;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPICredentialAuthorizer;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPINamespaceFactory;
import com.selnolia.api.authentication.SPIPasswordPolicyFactory;
import com.selnolia.api.authentication.SPIPolicyManager;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A basic <code>Credentialer</code> implementation.  This assumes the existence of 
 * a user identified by a username/namespace. 
 *
 */
@SuppressWarnings("serial")
public class BasicPasswordCredentialer extends PermissivePasswordCredentialer implements PasswordCredentialer {
    /**
     * Logger instance 
     */
    private static final Logger LOGGER = LogManager.getLogger(BasicPasswordCredentialer.class);    	

    public BasicPasswordCredentialer() {    
    }
    
    public Credential authenticate(Object authority, Credential authorityCredential, Object bearer, Map credentialCriteria) {
    	// Check the authority credential, credential, namespace, and username parameters in the credential criteria map
        String namespaceStr = (String)credentialCriteria.get("NameSpace");
        // The map is read before any check, so null criteria throws; a missing Password entry
        // leaves password null, and whether null matches is left to the identity.
        String userName = (String)credentialCriteria.get("UserName");
        String password = (String)credentialCriteria.get("Password");
        if (authorityCredential == null || !authorityCredential.isValid(authority)) {
            LOGGER.warn("Bad authority credential:" + authorityCredential + " for authority: " + authority);
            return null;
        }
        
        boolean verified = verifyAuthority(authority, authorityCredential);
        if(!verified){
        	LOGGER.warn("Authority not authorized to create credential: " + printMap(credentialCriteria));
        	return null;
        }

        if(bearer == null){
        	LOGGER.warn("Attempt to authenticate null bearer: " + printMap(credentialCriteria));
        	return null;
        }

        // An empty string passes this check; only a missing or null UserName is rejected here.
        if(userName == null){
        	LOGGER.warn("Attempt to authenticate empty username: " + printMap(credentialCriteria));
        	return null;
        }  
        
        Credential credential;
        // A missing namespace becomes an invalid credential with a null identity rather than a
        // null return, so a failure event is still published.
        if(namespaceStr == null){
        	LOGGER.warn("Attempt to authenticate empty namespace: " + printMap(credentialCriteria));
        	String errMsg = AuthenticationUtils.getRBString("CMGT_AUTHENTICATION_UNABLE_TO_LOGIN_UNKNOWN_USER");

        	credential = new InvalidCredential(
        			authorityCredential,
                    bearer, 
                    null,
                    new PolicyCheckResult(
                    		PolicyCheckResult.FIELD_NA,
                    		PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
                    		errMsg));
        } else {
        	//get the namespace
            SPINamespaceFactory namespaceFactory = InternalObjectFactory.getNamespaceFactory();
            // The factory receives the whole criteria map, not only namespaceStr.
            SPIAuthenticationNamespace namespace = namespaceFactory.findNamespace(credentialCriteria);
            
            //get the named identity (by username)
            SPIIdentity namedIdentity =
            	namespace.getNamedIdentity(userName);
            
            PolicyCheckResult pcr;
            
            if(namedIdentity == null){
            	LOGGER.warn("Login not found: " + userName);
            	// Uses the same message key as the missing-namespace case, while the result code
            	// RESULT_UNKNOWN_USER differs.
            	String errMsg = AuthenticationUtils.getRBString("CMGT_AUTHENTICATION_UNABLE_TO_LOGIN_UNKNOWN_USER");
            	pcr = new PolicyCheckResult(
            			PolicyCheckResult.FIELD_NA,
            			PolicyCheckResult.RESULT_UNKNOWN_USER,
            			errMsg);
            	
            } else {
            	pcr = checkPassword(userName, password, namedIdentity);
            }
            
            // A null result or one without an error gives a valid credential; for example, a
            // matching password in a namespace not managed by password policy leaves pcr null.
            if(pcr != null && pcr.hasError()) {
                credential = new InvalidCredential(authorityCredential, bearer, namedIdentity, pcr);
            } else {
                credential = new BasicPasswordCredential(authorityCredential, bearer, namedIdentity);
            }
        }
        
        // Invalid credentials are returned too, so callers tell failure from success by the
        // credential, not by null.
        constructEvent(authorityCredential, credential);
        
        return credential;

    }

	/**
	 * Checks stop at the first failure: the no-login password is rejected before any match test, a
	 * mismatch is reported before policies, and login policies run only after a match.
	 */
	private PolicyCheckResult checkPassword(String userName, String password,
			SPIIdentity namedIdentity) {
		PolicyCheckResult pcr = null;
	    AuthenticationAPI aapi = AuthenticationFactory.getAuthenticationFactory().getImpl();
		// The null test keeps a null password out of this branch and passes it on to
		// isPasswordMatch.
		if (password != null && password.equals(aapi.getNoLoginPassword())) {
			LOGGER.warn("Password is disallowed: " + userName);
			String errMsg = AuthenticationUtils.getRBString("CMGT_AUTHENTICATION_FIELD_VALUE_NOT_ALLOWED");
			pcr = new PolicyCheckResult(
					PolicyCheckResult.FIELD_PASSWORD,
					PolicyCheckResult.RESULT_FIELD_VALUE_NOT_ALLOWED,
					errMsg);
		} else if(!namedIdentity.isPasswordMatch(password)){
			// check the password:
			LOGGER.warn("Password mismatch");
			String errMsg = AuthenticationUtils.getRBString("CMGT_AUTHENTICATION_FIELD_VALUE_INVALID");
			pcr = new PolicyCheckResult(
					PolicyCheckResult.FIELD_PASSWORD,
					PolicyCheckResult.RESULT_FIELD_VALUE_INVALID,
					errMsg);

			//check password policy
		} else if(namedIdentity.getNamespace().isManagedByPasswordPolicy()) {
			// Policies are consulted only when the identity's namespace is managed by password
			// policy; otherwise pcr stays null and the login succeeds.
			pcr = checkPasswordPolicy(namedIdentity);
		}
		return pcr;
	}

	private void constructEvent(Credential authorityCredential,
			Credential credential) {
		AuthenticationEvent event;
        if(credential != null && !(credential instanceof InvalidCredential)){
            event = new CredentialCreateEventImpl(this, authorityCredential, credential);
        } else {
            // The failure event's constructor writes to the authentication log at once, so that
            // entry is made before any listener is notified.
            event = new AuthenticationFailureEventImpl(this, authorityCredential, credential);            
        }
        publishEvent(event);
	}
    
    
    private PolicyCheckResult checkPasswordPolicy(SPIIdentity namedIdentity)
	{
        if (LOGGER.isDebugEnabled()){ 
			LOGGER.debug("BasicPasswordCredentialler.checkPasswordPolicy: Namespace: " + 
					namedIdentity.getNamespace().getClass().getName()); 
		}
		// The policy manager is looked up on each check instead of being held.
		SPIPasswordPolicyFactory pcFactory = InternalObjectFactory.getPasswordPolicyFactory();
		SPIPolicyManager pc = pcFactory.findPolicyManager();
		return pc.checkLoginPolicies(namedIdentity);
	}
   

	/**
	 * Protected so subclasses can change how authority is checked; the action passed is create.
	 */
	protected boolean verifyAuthority(Object authority,
			Credential authorityCredential) {
		SPICredentialAuthorizer credentialAuthorizer = InternalObjectFactory.getCredentialAuthorizer();
		return credentialAuthorizer.verifyCredentialerAuthority(authority, authorityCredential, this, "create");
	}

     

    private class BasicPasswordCredential extends CredentialImpl {
        public BasicPasswordCredential(Credential authorityCredential, Object credentialledObject, SPIIdentity identifiedObject) {
            super(authorityCredential, credentialledObject, identifiedObject);
        }
        public Credentialer getCredentialer() {
            return BasicPasswordCredentialer.this;
        }
    }
    
    /**
     * Carries the PolicyCheckResult into the credential through the four-argument superclass
     * constructor; like the valid credential, it reports the enclosing credentialer.
     */
    private class InvalidCredential extends CredentialImpl {
        public InvalidCredential(Credential authorityCredential, Object credentialledObject, SPIIdentity identifiedObject, PolicyCheckResult pcr) {
            super(authorityCredential, credentialledObject, identifiedObject, pcr);
        }
        public Credentialer getCredentialer() {
            return BasicPasswordCredentialer.this;
        }
    }
}
