/*
 * Checks that the plain-text password in the argument map has a length within the inclusive bounds
 * given by the policy parameters MinLength and MaxLength. The bounds are parsed first, then the
 * password is tested for null, then for being too short, then for being too long, and the first
 * failure is returned as a PolicyCheckResult.
 */
package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.reference.authentication.IPolicyClass;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PasswordLength implements IPolicyClass
{
  private ResourceBundle rBundle = SelnoliaI18N.getBundle("com.selnolia.api.authentication.AuthenticationResourceBundle"); 
  private static final Logger log = LogManager.getLogger(PasswordLength.class);
  
  public PasswordLength()
  {
  }

  public PolicyCheckResult checkPolicy(IPasswordPolicy pp, HashMap hm)
  {
    //get the password bean from the args hashmap
    AuthenticationUserContactBean aucb = (AuthenticationUserContactBean) hm.get("AuthenticationUserContactBean");
    // The transient plain-text value is checked here, since a stored authenticator value would not
    // have the user's real length.
    String pswd = aucb.getPlainTextUserAuthenticatorTransient();
    
    String min = pp.getParamValue("MinLength");
    // Integer parsing throws NumberFormatException when the parameter is absent or not numeric,
    // and this happens before the null check.
    int minLen = new Integer(min).intValue();
    String max = pp.getParamValue("MaxLength");
    int maxLen = new Integer(max).intValue();
    
    //null value - error-out 
    if( pswd == null )
    {
      return new PolicyCheckResult(PolicyCheckResult.FIELD_PASSWORD, PolicyCheckResult.RESULT_FIELD_VALUE_NULL, rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
    }
    
    //too short - error-out
    if( pswd.length() < minLen )
    {
      String[] args = new String[1];
      // The minimum becomes the single message argument, so a MinLength of 8 is shown as "8" in
      // the formatted text.
      args[0] = (new Long(minLen)).toString();
      return new PolicyCheckResult(PolicyCheckResult.FIELD_PASSWORD, PolicyCheckResult.RESULT_FIELD_VALUE_SHORT, MessageFormat.format(rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_TOO_SHORT"), (Object[]) args));
    }

    //too long - error-out
    if( pswd.length() > maxLen )
    {
      String[] args = new String[1];
      args[0] = (new Long(maxLen)).toString();
      return new PolicyCheckResult(PolicyCheckResult.FIELD_PASSWORD, PolicyCheckResult.RESULT_FIELD_VALUE_LONG, MessageFormat.format(rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_TOO_LONG"), (Object[]) args));
    }
    
    return PolicyCheckResult.NO_ERROR;
  }



}
