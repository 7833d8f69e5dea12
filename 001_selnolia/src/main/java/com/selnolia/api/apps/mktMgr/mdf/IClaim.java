package com.selnolia.api.apps.mktMgr.mdf;

import com.selnolia.bean.simple.IAccMDFClaim;
import com.selnolia.bean.simple.IRdUser;

/**
 * An MDF claim: the refund a partner asks for an approved activity.
 */
public interface IClaim {

  public IAccMDFClaim getDataBean();

  /**
   * Whether the user may change the claim in its current status.
   */
  public boolean isWritable(IRdUser user) throws MDFException;
}
