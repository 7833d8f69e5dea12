package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.bean.simple.StoreFacadeBean;

/**
 * A facade of a storefront partner (its URL name and logo).
 */
public interface IStorefrontFacadeHelper {

  public StoreFacadeBean getDataBean();
}
