package com.selnolia.dcm.core;

import com.selnolia.api.exception.ICCException;

/**
 * Session state about the partner a user works for and the hosted partner of the storefront.
 */
public interface PartnerSessionData {

  public boolean isAnonymous();

  public boolean isRegistered();

  public void setPartnerType(boolean isRegistered, boolean isAnonymous);

  public String getPartnerName();

  public void setPartnerName(String partnerName);

  public String getHostedPartner();

  public void setHostedPartner(String partner) throws ICCException;

  public String getHostedPartnerURLName();

  public void setHostedPartnerURLName(String name);
}
