package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.SPICredentialAuthorizer;
import com.selnolia.api.preferences.Preferences;

import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Grants a credentialer's action to an authority that holds a credential valid for itself and
 * whose exact class is named in the preference authority-list, the list the
 * QualifyingServiceCredentialer issues service credentials by. The list is read on every call.
 */
public class BasicCredentialAuthorizer implements SPICredentialAuthorizer
{
  private static final Logger LOGGER = LogManager.getLogger(BasicCredentialAuthorizer.class);

  private static final Preferences preferences = Preferences.getPreferences("com.selnolia.authentication");

  public boolean verifyCredentialerAuthority(Object requestor, Credential authorizingCredential,
                                             Credentialer sourceCredentialer, String targetNamespace)
  {
    if (requestor == null || authorizingCredential == null || !authorizingCredential.isValid(requestor))
    {
      LOGGER.warn("No valid authority credential for " + requestor);
      return false;
    }
    StringTokenizer tokenizer = new StringTokenizer(preferences.getString("authority-list", ""), " \t\n\r");
    while (tokenizer.hasMoreTokens())
    {
      if (tokenizer.nextToken().equals(requestor.getClass().getName()))
      {
        return true;
      }
    }
    LOGGER.warn("Authority " + requestor.getClass().getName() + " not in authority-list; "
                + sourceCredentialer + " refuses " + targetNamespace);
    return false;
  }
}
