package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.IInputGuide;
import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.StateMachineException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OrderBean;

import java.util.Hashtable;

/**
 * Guide of a placed order: an owner set up for approvals sends it for approval (input 50), a
 * partner without enough credit puts it on credit hold (input 55), else it is submitted (input
 * 58).
 */
public class OrderPlaceInputGuide implements IInputGuide {

  public static final Long REQUIRE_APPROVAL = Long.valueOf(50);
  public static final Long CREDIT_HOLD = Long.valueOf(55);
  public static final Long SUBMIT = Long.valueOf(58);

  public Long getNextInput(IInput performedInput, IState state, Object obj, IRdUser user, Hashtable ht)
      throws StateMachineException {
    try {
      OrderBean oBean = (OrderBean) ((Order) obj).getDataBean();
      OrderApprovalHelper oah = (OrderApprovalHelper) OMWrapper.getObject(OrderApprovalHelper.class, oBean, user);
      if (oah.isUserConfiguredForApprovals()) {
        return REQUIRE_APPROVAL;
      }
      if (!oah.isCreditAvailable()) {
        return CREDIT_HOLD;
      }
      return SUBMIT;
    } catch (ICCException e) {
      throw new StateMachineException(e);
    }
  }
}
