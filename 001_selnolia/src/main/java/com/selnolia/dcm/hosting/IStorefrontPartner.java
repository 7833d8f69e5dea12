package com.selnolia.dcm.hosting;

/**
 * The partner a storefront belongs to.
 */
public interface IStorefrontPartner {

  public Long getPartnerKey();

  public String getPartnerName();
}
