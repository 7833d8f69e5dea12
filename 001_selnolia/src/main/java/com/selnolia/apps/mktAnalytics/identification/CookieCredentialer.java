package com.selnolia.apps.mktAnalytics.identification;

import com.selnolia.api.apps.mktAnalytics.identification.ICookieCredentialer;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialerException;
import com.selnolia.api.authentication.SPIAuthenticationNamespace;
import com.selnolia.api.authentication.SPIIdentity;
import com.selnolia.api.authentication.SPINamespaceFactory;
import com.selnolia.api.cryptography.CryptoFactory;
import com.selnolia.api.cryptography.Digester;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.authentication.BasicCredentialer;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CookieCredentialer extends BasicCredentialer implements ICookieCredentialer {
  
  /**
   * A standard Apache Logger.
   */
  private static final Logger log = LogManager.getLogger(CookieCredentialer.class);
  private static Digester digester = CryptoFactory.getInstance().findDigester("DefaultDigester");

  public Credential authenticate(Object authority,
    Credential authorityCredential,
    Object bearer,
    Map credentialCriteria) {
    
    String userName = (String) credentialCriteria.get("UserName");
    if (userName == null) {
      log.warn("No UserName parameter found in credentialCriteria.");
      return null;
    }
    
    String verificationString = (String) credentialCriteria.get("VerificationString");
    if (verificationString == null) {
      log.warn("No VerificationString parameter found in credentialCriteria.");
      return null;
    }
    
    String namespaceName = (String) credentialCriteria.get("NameSpace");
    if (namespaceName == null) {
      log.warn("No NameSpace parameter found in credentialCriteria.");
      return null;
    }
    
    // Attempt to retrieve the identity from the current session
    String cachedIdentityKey = "SPIIdentity_" + namespaceName + "_" + userName;
    SPIIdentity identity = null;
    SelnoliaSession session = SelnoliaSession.getCurrentSession();
    if (session != null) {
      identity = (SPIIdentity) session.getAttribute(cachedIdentityKey);
    }
    
    // If the identity wasn't cached in the session, look it up in the authentication namespace
    if (identity == null) {
      try {
        SPINamespaceFactory namespaceFactory = (SPINamespaceFactory) OMWrapper.getObject(SPINamespaceFactory.class);
        SPIAuthenticationNamespace namespace = namespaceFactory.findNamespace(credentialCriteria);
        identity = namespace.getNamedIdentity(userName);
        // cache the identity in the session
        if (session != null) {
          session.setAttribute(cachedIdentityKey, identity);
        }
      } catch (ICCException ise) {
        throw new CredentialerException(ise);
      }
    }
    
    // Create the cookie credential for the identity
    CookieCredential credential = new CookieCredential(this, authorityCredential, bearer, identity);
      
    // get the user identity information from the cookie credential
    boolean validUser = false;
    User identifiedUser = (User) credential.getCookieIdentity(User.class);
    if (identifiedUser != null) {
      // compute the obfuscated userKey
      String obfuscatedUserKey = obfuscateValue(identifiedUser.getUserKey());
      // does the verification string match the obfuscated userKey?
      if (areObfuscatedValuesEquivalent(obfuscatedUserKey, verificationString)) {
        // yes, the user is valid
        validUser = true;
      }  
    }
    if (!validUser) {
      throw new InvalidIdentityException(this);
    }
    
    // return credential to the caller
    return credential;
  }
  
  @Override
  public String obfuscateValue(Long value) {
    String obfuscatedValue = digester.computeDigest(String.valueOf(value));
    obfuscatedValue = obfuscatedValue.replace(':','_');
    obfuscatedValue = obfuscatedValue.replace('=','_');
    return obfuscatedValue;
  }
  
  public boolean areObfuscatedValuesEquivalent(String value1, String value2) {
    // are both values not null?
    if ((value1 == null) || (value2 == null)) {
      // one or more values is null - don't perform the operation
      return false;
    }
    return (value1.equals(value2));
  }
}
