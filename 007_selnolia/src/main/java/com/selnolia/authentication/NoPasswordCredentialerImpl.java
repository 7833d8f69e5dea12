/*
 * Issues credentials from a user name alone, with no password check, when a valid authority
 * credential approves it. authenticate first checks the authority credential and asks the
 * credential authorizer to confirm "create". It then checks the bearer and the NameSpace and
 * UserName criteria, and resolves the user through a namespace found from the criteria. Each
 * failed check logs a warning and returns null. Success binds a NoPasswordCredential to the bearer
 * and publishes an event.
 */
package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.NoPasswordCredentialer;
import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPICredentialAuthorizer;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPINamespaceFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoPasswordCredentialerImpl extends BasicCredentialer implements NoPasswordCredentialer
{
  static final Logger LOGGER = LogManager.getLogger(NoPasswordCredentialerImpl.class);

  public Credential authenticate(Object authority, Credential authorityCredential, Object bearer)
  {
    // With the empty map, NameSpace is null, so once the authority checks pass, this overload
    // returns null at the namespace check.
    return authenticate(authority, authorityCredential, bearer, new HashMap());
  }

  /**
   * Authenticates the bearer against the specified criteria.
   * 
   * @param authority authorizes (authorizedObject) the creation of the
   * Credential
   * @param authorityCredential authorizes (authorizedObject) the creation of
   * the Credential
   * @param bearer the authenticable object
   * @param credentialCriteria 
   * @return an authentication credential, or <code>null</code> if authority 
   * has insufficient privilege
   */
  @Override
  public Credential authenticate(Object authority, Credential authorityCredential, Object bearer, Map credentialCriteria)
  {
    
    // In CredentialImpl, isValid is true only while the credential is not invalidated and the
    // passed object equals the one it was attached to. So the authority must be the object that
    // the authority credential was issued for.
    if (authorityCredential != null && authorityCredential.isValid(authority))
    {
      SPICredentialAuthorizer credentialAuthorizer = InternalObjectFactory.getCredentialAuthorizer();
      // The authority is checked first, so a request from an unapproved authority is refused
      // before the bearer or criteria are examined.
      boolean verified = credentialAuthorizer.verifyCredentialerAuthority(authority, authorityCredential, this, "create");
  
      // If the authority has not explicitly authorized login: bail.
      if (!verified)
      {
        LOGGER.warn("Authority not authorized to create credential: " + printMap(credentialCriteria));
        return null; 
      }
      
      if (bearer == null)
      {
        LOGGER.warn("Attempt to authenticate null bearer: " + printMap(credentialCriteria));
        return null;
        
      }
      
      // Both values are cast to String, so a non-String value under either key throws
      // ClassCastException rather than returning null.
      String namespaceStr = (String) credentialCriteria.get("NameSpace");
      String userName = (String) credentialCriteria.get("UserName");
      
      if (namespaceStr == null)
      {
        LOGGER.warn("Attempt to authenticate empty namespace: " + printMap(credentialCriteria));
        return null;
      }
      
      if (userName == null)
      {
        LOGGER.warn("Attempt to authenticate empty username: " + printMap(credentialCriteria));
        return null;
      }
      
      
      // The whole criteria map, not just NameSpace, is passed on to choose the namespace.
      SPIIdentity namedIdentity = getNamedIdentity(credentialCriteria, userName);
      if (namedIdentity == null)
      {
        LOGGER.warn("Attempt to get valid named identity failed. " +
                    "Namespace: " + namespaceStr + " UserName: " + userName);
      
        return null;
      }
  
      else {
        CredentialImpl credential = new NoPasswordCredential(authorityCredential, bearer, namedIdentity);
        // The event constructor runs NoPasswordCredentialCreateEventImpl.logEvent, which writes
        // only an info message.
        publishEvent( new NoPasswordCredentialCreateEventImpl(this, authorityCredential, credential));
        return credential;
      }
    }
    else
    {
      LOGGER.warn("Bad authority credential:" + authorityCredential + " for authority: " + authority);
      return null;
    }
  }


  /**
   * This is synchronized on the credentialer, so concurrent logins through the same instance
   * resolve names one at a time.
   */
  protected synchronized SPIIdentity getNamedIdentity(Map credentialCriteria, 
                                                             String userName)
  {
  
      SPINamespaceFactory namespaceFactory = InternalObjectFactory.getNamespaceFactory();
      SPIAuthenticationNamespace namespace = namespaceFactory.findNamespace(credentialCriteria);
      SPIIdentity namedIdentity = namespace.getNamedIdentity(userName);
      return namedIdentity;
  
  }

  private class NoPasswordCredential extends CredentialImpl
  {
  
    /**
     * Creates a credential from the specified inputs.
     * @param credentialledObject attached to the credential
     * @param identifiedObject authenticated by the credentialer
     */
    public NoPasswordCredential(Credential authorityCredential, Object credentialledObject, SPIIdentity identifiedObject)
    {
      super(authorityCredential, credentialledObject, identifiedObject);
    }
  
    /**
     * Gets the credentialer that issued this credential.
     * @return The Credentialer.
     */
    @Override
    public Credentialer getCredentialer()
    {
      // This returns the enclosing credentialer, so CredentialCollectionImpl ranks these
      // credentials by the NoPasswordCredentialerImpl class.
      return NoPasswordCredentialerImpl.this;
    }
    
  }

}
