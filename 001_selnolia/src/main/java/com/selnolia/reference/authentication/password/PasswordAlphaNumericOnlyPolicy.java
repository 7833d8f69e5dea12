/*
 * Accepts a password only if it is non-empty and made up entirely of ASCII letters and digits. A
 * null or empty password gets a null-value result, and any other character, such as a space,
 * punctuation or an accented letter, gets a not-allowed result.
 */
package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.reference.authentication.IPolicyClass;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PasswordAlphaNumericOnlyPolicy implements IPolicyClass {

  private ResourceBundle rBundle =
      SelnoliaI18N.getBundle(
                   "com.selnolia.api.authentication.AuthenticationResourceBundle");

  private static final Logger log = LogManager.getLogger(PasswordAlphaNumericOnlyPolicy.class);

    public PolicyCheckResult checkPolicy(IPasswordPolicy policy,
                                         HashMap params) {

        AuthenticationUserContactBean userContact =
            (AuthenticationUserContactBean)params.get("AuthenticationUserContactBean");
        String password =
            userContact.getPlainTextUserAuthenticatorTransient();

        // Empty is reported the same as null; it also keeps an empty string away from the loop
        // below, where zero characters would return true.
        if(password == null || password.length()==0) {
            return new PolicyCheckResult
                (PolicyCheckResult.FIELD_PASSWORD,
                 PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
                 rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
        }
        if (! isAlphaNumeric(password)) {
            return new PolicyCheckResult
                (PolicyCheckResult.FIELD_PASSWORD,
                 PolicyCheckResult.RESULT_FIELD_VALUE_NOT_ALLOWED,
                 rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NOT_ALLOWED"));
        }
        return PolicyCheckResult.NO_ERROR;
    }

    private boolean isAlphaNumeric(String password) {
     char[] chars = password.toCharArray();
     for (int x = 0; x < chars.length; x++) {
       char c = chars[x];

       // Explicit ASCII ranges are used, so "Passw0rd" passes, while "Pässw0rd" and "pass word"
       // fail at the first offending character.
       if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
         continue;
       } else {
         return false;
       }
     }
     return true;
}

    private boolean isAlphaNumeric1(String password) {
     return password.matches("\\p{Alnum}+");
    }

}
