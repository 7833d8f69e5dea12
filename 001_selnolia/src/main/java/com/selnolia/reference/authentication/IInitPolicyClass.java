package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.IPasswordPolicy;

import java.util.HashMap;

/**
 * The password generator of the initialization policy (its PolicyClass).
 */
public interface IInitPolicyClass {

  public String generatePassword(IPasswordPolicy policy, HashMap args);
}
