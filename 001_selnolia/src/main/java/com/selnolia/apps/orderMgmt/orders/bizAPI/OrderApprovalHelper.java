package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderLineItemBean;

import java.math.BigDecimal;
import java.util.Iterator;

/**
 * Approval and credit questions about an order: whether its owner's orders go through an approver
 * (order approval on, BusinessRule.C3_Orders.enableOrderApproval, and an approver set in the
 * owner's profile), and whether its partner has the credit for it.
 */
public class OrderApprovalHelper {

  protected OrderBean order;
  protected IRdUser user;

  /**
   * @param user the user asking
   */
  public OrderApprovalHelper(OrderBean order, IRdUser user) {
    this.order = order;
    this.user = user;
  }

  public boolean isUserConfiguredForApprovals() throws ICCException {
    if (!LegacyPreferences.getBoolean("BusinessRule.C3_Orders.enableOrderApproval", false)) {
      return false;
    }
    IUserMgrAPI userMgr = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
    IRdUserContact owner = userMgr.getUserContactHelper(order.getOwnedBy(), false).getDataBean();
    return owner.getApprover() != null;
  }

  /**
   * A partner without a credit limit (no available credit recorded) always has credit; else the
   * available credit must cover the order's total (its lines' order prices while it is being placed).
   */
  public boolean isCreditAvailable() throws ICCException {
    IPartnerMgrAPI partnerMgr = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
    IRdPartner partner = partnerMgr.getPartnerHelper(order.getPartnerKey(), false).getDataBean();
    BigDecimal available = partner.getAvailableCredit();
    if (available == null) {
      return true;
    }
    BigDecimal total = order.getTotalValue();
    if (total == null) {
      // not stored yet (an order being placed): its major lines' order prices times quantities
      total = new BigDecimal(0);
      for (Iterator it = order.getOrderLineItemIterator(); it.hasNext();) {
        OrderLineItemBean line = (OrderLineItemBean) it.next();
        if (line.getParentLineKey() == null && line.getOrderListPrice() != null && line.getQuantity() != null) {
          total = total.add(line.getOrderListPrice().multiply(new BigDecimal(line.getQuantity().longValue())));
        }
      }
    }
    return available.compareTo(total) >= 0;
  }
}
