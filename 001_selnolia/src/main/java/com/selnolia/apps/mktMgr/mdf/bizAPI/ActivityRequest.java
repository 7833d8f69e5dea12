package com.selnolia.apps.mktMgr.mdf.bizAPI;

import com.selnolia.api.dataservices.IData;
import com.selnolia.dcm.hosting.StorefrontContext;

/**
 * Base of the MDF activity requests (approval requests and claims): the request (or claim) bean
 * and the rules they share.
 */
public class ActivityRequest {

  protected IData m_activityRequestBean = null;

  public ActivityRequest() {
  }

  /**
   * Sets the bean this request works on.
   */
  protected void init(IData activityRequestBean) {
    m_activityRequestBean = activityRequestBean;
  }

  /**
   * Whether the partner is the enterprise: the partner of the current storefront.
   */
  protected boolean isEnterprisePartner(Long partnerKey) {
    Long enterpriseKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
    return enterpriseKey != null && enterpriseKey.equals(partnerKey);
  }
}
