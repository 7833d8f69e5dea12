package com.selnolia.api.apps.commerce;

import java.io.Serializable;

/**
 * The remote distributor (supplier) a price-and-availability request goes to, with the login and
 * authenticator the request is sent under.
 */
public class RemoteDistributorInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Long distributorKey;
  private final String userLogin;
  private final String authenticator;

  public RemoteDistributorInfo(Long distributorKey, String userLogin, String authenticator) {
    this.distributorKey = distributorKey;
    this.userLogin = userLogin;
    this.authenticator = authenticator;
  }

  public Long getDistributorKey() {
    return distributorKey;
  }

  public String getUserLogin() {
    return userLogin;
  }

  public String getAuthenticator() {
    return authenticator;
  }
}
