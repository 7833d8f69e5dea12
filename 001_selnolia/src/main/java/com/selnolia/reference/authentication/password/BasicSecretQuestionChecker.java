/*
 * Verifies a user's answer to a secret question by comparing it with the answer held on the user's
 * AuthenticationUserContactBean, and reports the outcome as a PolicyCheckResult on the
 * secret-answer field. The input is not compared directly: it is set on a fresh bean obtained from
 * OMWrapper and read back, and the read-back value is what gets compared. A missing stored answer,
 * a mismatch and an object-manager or data-service failure each map to their own result code with
 * a localised message, and nothing is thrown to the caller.
 */
package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.IDataAuthenticationUserContact;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checker for Security Questions
 */
public class BasicSecretQuestionChecker implements SecretQuestionChecker {

  private static final Logger LOGGER = LogManager.getLogger(BasicSecretQuestionChecker.class);

  private ResourceBundle rBundle =
      SelnoliaI18N.getBundle(
                   "com.selnolia.reference.authentication.password.AuthenticationResourceBundle");


  /**
   * Check the user's secret answer for correctness
   * @param secretAnswer - user input
   * @param userIdentity - user whose stored secret answer is compared
   * @return PolicyCheckResult - NO_ERROR, RESULT_FIELD_VALUE_NULL, RESULT_FIELD_VALUE_INVALID
   *         or RESULT_UNKNOWN_USER
   */
  public PolicyCheckResult checkSecretAnswer(
      String secretAnswer, AuthenticationUserContactBean userIdentity) {

    PolicyCheckResult result;
    try {
      String userLogin = userIdentity.getUserLogin();
      // A new bean from the object manager is used only to hold the input; the value it returns
      // from getSecretAnswer, not the raw input string, is compared below.
      IDataAuthenticationUserContact tempUserContactBean = (IDataAuthenticationUserContact)OMWrapper.
          getObject(AuthenticationUserContactBean.class);
      tempUserContactBean.setSecretAnswer(secretAnswer);
      String answer = userIdentity.getSecretAnswer();

      // Only the stored answer is tested for null; the user's input goes straight to the equals
      // comparison.
      if (answer == null) {
        result = new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER,
                                       PolicyCheckResult.
                                       RESULT_FIELD_VALUE_NULL,
                                       MessageFormat.format(rBundle.getString(
            "CMGT_AUTHENTICATION_FIELD_VALUE_NULL"), new Object[] {}));
        LOGGER.error("checkSecretAnswer(): null secret answer, user: " +
                        userLogin);
      }
      else {
        // String.equals is exact and case-sensitive on the two values returned by getSecretAnswer,
        // so differing case or extra spaces count as a wrong answer.
        if (answer.equals(tempUserContactBean.getSecretAnswer())) {
          result = PolicyCheckResult.NO_ERROR;
          LOGGER.debug(
              "checkSecretAnswer(): Secret Question successfully answered. user: " +
              userLogin);
        }
        else {
          result = new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER,
                                         PolicyCheckResult.
                                         RESULT_FIELD_VALUE_INVALID,
                                         MessageFormat.format(rBundle.
              getString("CMGT_AUTHENTICATION_AUTH_FAILED"), new Object[] {}));

          LOGGER.warn("checkSecretAnswer(): Incorrect secret answer.  user: " +
                          userLogin);
        }
      }
    }
    catch (DataServicesException e) {
      // A failure creating the bean or reading data is reported as RESULT_UNKNOWN_USER with a
      // system-error message rather than rethrown, so every path assigns result before the return.
      result = new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER,
                                     PolicyCheckResult.RESULT_UNKNOWN_USER,
                                     MessageFormat.format(rBundle.getString(
          "CMGT_AUTHENTICATION_SYSTEM_ERROR"), new Object[] {}));
      LOGGER.error(e, e);
    }
    catch (ICCException e) {
      // Handled exactly like the data-services case above.
      result = new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER,
                                     PolicyCheckResult.RESULT_UNKNOWN_USER,
                                     MessageFormat.format(rBundle.getString(
          "CMGT_AUTHENTICATION_SYSTEM_ERROR"), new Object[] {}));
      LOGGER.error(e, e);

    }
    return result;
  }
}
