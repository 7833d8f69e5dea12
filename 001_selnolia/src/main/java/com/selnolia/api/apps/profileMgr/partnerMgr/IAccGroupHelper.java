package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.bean.simple.IAccGroup;
import com.selnolia.bean.simple.IRdGroup;

/**
 * Access to the entitlement group of a partner (implemented by
 * com.selnolia.apps.profileMgr.partnerMgr.bizAPI.GroupHelper).
 */
public interface IAccGroupHelper {

  public IRdGroup getDataBean();

  public IAccGroup getIAccDataBean();
}
