/*
 * Reads an MDF activity request bean by its key and hands it to the ActivityRequest base through
 * init. As a result, the base's m_activityRequestBean and this class's m_approvalRequestBean refer
 * to the same bean. A null key is rejected before any bean is made, and an ICCException from the
 * object manager or restore is rethrown as an MDFException.
 */
package com.selnolia.apps.mktMgr.mdf.bizAPI;

import com.selnolia.api.apps.mktMgr.mdf.IApprovalRequest;
import com.selnolia.api.apps.mktMgr.mdf.MDFException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccMDFActivityRequest;
import com.selnolia.bean.simple.MDFActivityRequestBean;

/**
 * An MDF approval request, read by its key.
 */
public class ApprovalRequest extends ActivityRequest implements IApprovalRequest {

  protected MDFActivityRequestBean m_approvalRequestBean = null;

  /**
   * @throws MDFException when the key is null or the request cannot be read
   */
  public ApprovalRequest(Long approvalRequestKey) throws MDFException {
    if (approvalRequestKey == null) {
      throw new MDFException("No approval request key");
    }
    try {
      MDFActivityRequestBean bean = (MDFActivityRequestBean) OMWrapper.getObject(MDFActivityRequestBean.class);
      bean.setActivityReqKey(approvalRequestKey);
      bean.restore(null, null);
      m_approvalRequestBean = bean;
      init(bean);
    } catch (ICCException e) {
      throw new MDFException(e.getMessage(), e);
    }
  }

  public IAccMDFActivityRequest getDataBean() {
    return m_approvalRequestBean;
  }
}
