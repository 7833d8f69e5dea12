package com.selnolia.reference.authentication;

import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;

import java.util.HashMap;

/**
 * The check of a password policy (the PolicyClass of the policy file). The map holds what is
 * checked: "AuthenticationUserContactBean", and for login policies also "User".
 */
public interface IPolicyClass {

  public PolicyCheckResult checkPolicy(IPasswordPolicy policy, HashMap args);
}
