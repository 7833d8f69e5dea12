/*
 * Two character-set rules for a password, each implementing enforce. Excude fails on the first
 * password character found in the set, and RequireOne passes on the first such character and fails
 * when there is none. Both return the shared null-password result when the password is null.
 * Messages come from the caller's bundle, with the whole set formatted into the text.
 */
package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.PolicyCheckResult;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The rules of AlphabetCheck on the characters of a password: Excude (no character of the set
 * may occur) and RequireOne (at least one character of the set must occur).
 */
public enum Rule {

  Excude {
    public PolicyCheckResult enforce(String charSet, String password, ResourceBundle bundle) {
      if (password == null) {
        return nullPassword(bundle);
      }
      for (int i = 0; i < password.length(); i++) {
        // indexOf takes the char as an int code point; with set "!@" and password "a@b", the check
        // stops at index 1 and reports the whole set, not the offending character.
        if (charSet.indexOf(password.charAt(i)) >= 0) {
          return new PolicyCheckResult(PolicyCheckResult.FIELD_PASSWORD, PolicyCheckResult.RESULT_FIELD_VALUE_NOT_ALLOWED,
              MessageFormat.format(bundle.getString("CMGT_AUTHENTICATION_CHARACTER_NOT_ALLOWED"), new Object[] { charSet }));
        }
      }
      return PolicyCheckResult.NO_ERROR;
    }
  },

  RequireOne {
    public PolicyCheckResult enforce(String charSet, String password, ResourceBundle bundle) {
      if (password == null) {
        return nullPassword(bundle);
      }
      for (int i = 0; i < password.length(); i++) {
        if (charSet.indexOf(password.charAt(i)) >= 0) {
          return PolicyCheckResult.NO_ERROR;
        }
      }
      // Also reached for an empty password or an empty set, because the loop finds nothing: ""
      // fails RequireOne but passes Excude.
      return new PolicyCheckResult(PolicyCheckResult.FIELD_PASSWORD, PolicyCheckResult.RESULT_FIELD_VALUE_INVALID,
          MessageFormat.format(bundle.getString("CMGT_AUTHENTICATION_CHARACTER_REQUIRED"), new Object[] { charSet }));
    }
  };

  /**
   * Checks the password against the character set.
   */
  public abstract PolicyCheckResult enforce(String charSet, String password, ResourceBundle bundle);

  static PolicyCheckResult nullPassword(ResourceBundle bundle) {
    return new PolicyCheckResult(PolicyCheckResult.FIELD_PASSWORD, PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
        bundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
  }
}
