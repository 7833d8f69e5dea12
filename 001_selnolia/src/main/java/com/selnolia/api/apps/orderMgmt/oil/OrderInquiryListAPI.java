package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point of the order inquiry lists.
 */
public class OrderInquiryListAPI {

  private static final Logger log = LogManager.getLogger(OrderInquiryListAPI.class);

  public static IOrderInquiryListFactory getFactory() {
    return (IOrderInquiryListFactory) CommerceAPI.getFactory(100);
  }

  /**
   * When the signed-in user acts for another user (the effective user of the current flow), the
   * partner key of that user; else null.
   */
  public static Long getOrderOnBehalfOfPartnerKey() {
    try {
      IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
      IFlowContext flow = flowMgr.getCurrentFlow();
      User current = flow.getCurrentUser();
      User effective = flow.getEffectiveUser();
      if (effective == null || current == null || effective.getUserKey().equals(current.getUserKey())) {
        return null;
      }
      return effective.getPartnerKey();
    } catch (Exception e) {
      log.debug(e.getMessage());
      return null;
    }
  }
}
