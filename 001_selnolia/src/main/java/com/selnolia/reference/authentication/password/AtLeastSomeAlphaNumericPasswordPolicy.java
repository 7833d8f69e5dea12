/*
 * Checks that a password has enough ASCII letters and enough ASCII digits. Both thresholds are
 * read from the policy's "NumAlphabets" and "NumNumbers" parameters on every call. A null or empty
 * password fails as a null value, a password short of either count fails as a value not allowed,
 * and otherwise NO_ERROR is returned.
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

public class AtLeastSomeAlphaNumericPasswordPolicy implements IPolicyClass {

    private ResourceBundle rBundle =
        SelnoliaI18N.getBundle(
                   "com.selnolia.api.authentication.AuthenticationResourceBundle");

    private static final Logger log = LogManager.getLogger(AtLeastSomeAlphaNumericPasswordPolicy.class);
    /**
     * Overwritten by each checkPolicy call, so the instance holds the thresholds of the last
     * policy checked, and concurrent calls on one instance share these fields.
     */
    private int minAlphabets = 0;
    private int minNumbers= 0;

    public PolicyCheckResult checkPolicy(IPasswordPolicy policy,
                                         HashMap params) {

        AuthenticationUserContactBean userContact =
        (AuthenticationUserContactBean)params.get("AuthenticationUserContactBean");
        String password = userContact.getPlainTextUserAuthenticatorTransient();
        
        String sa = policy.getParamValue("NumAlphabets");
        // new Integer throws NumberFormatException if the parameter is missing or not a whole
        // number, before the password is looked at.
        this.minAlphabets = (new Integer(sa)).intValue();
        String sn = policy.getParamValue("NumNumbers");
        this.minNumbers = (new Integer(sn)).intValue();
        
     if(password == null || password.length()==0) {
         return new PolicyCheckResult
             (PolicyCheckResult.FIELD_PASSWORD,
              PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
              rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
     }
       if (! hasRequiredAlphabetsAndNumbers(password,this.minAlphabets,this.minNumbers)) {
             return new PolicyCheckResult
                 (PolicyCheckResult.FIELD_PASSWORD,
                  PolicyCheckResult.RESULT_FIELD_VALUE_NOT_ALLOWED,
                  rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NOT_ALLOWED"));
         }
         return PolicyCheckResult.NO_ERROR;
   
    }
/*
 * Returns true if the password contains more than minAlphabets ASCII letters
 * and more than minNumbers digits.
 */
    private boolean hasRequiredAlphabetsAndNumbers(String pswd, int minAlphabets,int minNumbers) {

        char[] chars = pswd.toCharArray();
        int tempAlphabets=0;
        int tempNumbers= 0;
          for (int x = 0; x < chars.length; x++) {
              char c = chars[x];
              // Only ASCII letters and digits are counted; accented letters, other scripts and
              // symbols are ignored rather than rejected.
              if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                tempAlphabets++;
              } else if (c >= '0' && c <= '9') {
                 tempNumbers++;
              }
          }

          // Both counts must exceed their minimums strictly. With NumAlphabets 2 and NumNumbers 1,
          // "abc12" passes (3 > 2, 2 > 1), but "ab12" fails because 2 is not more than 2.
          if(tempAlphabets > minAlphabets && tempNumbers > minNumbers) {
              return true;
          }
          else return false;
      }

    
}
