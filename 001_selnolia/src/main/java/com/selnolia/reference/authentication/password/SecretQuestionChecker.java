package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.bean.simple.AuthenticationUserContactBean;

/**
 * Checks the answer to a user's secret question (object map: SecretQuestionChecker).
 */
public interface SecretQuestionChecker {

  /**
   * NO_ERROR when the answer matches the user's stored answer.
   */
  public PolicyCheckResult checkSecretAnswer(String secretAnswer, AuthenticationUserContactBean userIdentity);
}
