package com.selnolia.api.context;

import java.util.Set;

/**
 * The user a session acts for, as the framework and the applications see it.
 */
public interface IUser {

  public Long getUserKey();

  public String getUserLogin();

  public Long getPartnerKey();

  public String getLocaleName();

  /**
   * Names of the roles the user holds.
   */
  public Set getRoleNameSet();
}
