/*
 * Holds one error entry of a password policy: the policy it belongs to, its code and its
 * description, all fixed at construction and only read afterwards. A debug helper logs the entry
 * under a position that the caller passes in.
 */
package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.IPasswordPolicy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One entry of the ErrorList of a password policy: an error code and its description.
 */
public class PasswordPolicyError {

  private static final Logger log = LogManager.getLogger(PasswordPolicyError.class);

  private final IPasswordPolicy m_policy;
  private final String m_code;
  private final String m_description;

  public PasswordPolicyError(IPasswordPolicy policy, String code, String description) {
    m_policy = policy;
    m_code = code;
    m_description = description;
  }

  public IPasswordPolicy getPolicy() {
    return m_policy;
  }

  public String getCode() {
    return m_code;
  }

  public String getDescription() {
    return m_description;
  }

  /**
   * The index comes only from the caller; debugPrint(2) logs "Error[2] = code,description", which
   * appears only when debug is enabled for this class's logger.
   */
  public void debugPrint(int index) {
    log.debug("Error[" + index + "] = " + m_code + "," + m_description);
  }
}
