package com.selnolia.api.apps.mktMgr.mdf;

import com.selnolia.bean.simple.IAccMDFActivityRequest;

/**
 * An MDF approval (pre-approval) request of a partner for an activity of a program. The
 * implementation is made through the object map with the request key.
 */
public interface IApprovalRequest {

  public IAccMDFActivityRequest getDataBean();
}
