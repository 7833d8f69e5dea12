/*
 * A user function that UserType lists and maps to roles.
 */
package com.selnolia.api.dispatchAuthorization;

public interface UserFunction {

  public String getName();

  public String getFunction();

  public String getLabel();
}
