package com.selnolia.api.apps.appUtils.flowContext;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.dcm.authentication.User;

/**
 * The flow a session works in: who is logged in (the current user) and on whose behalf the work
 * is done (the effective user, by default the current user), for example a service
 * representative placing an order for a customer.
 */
public interface IFlowContext {

  public String getFlowId();

  public void setFlowId(String flowId);

  /**
   * The logged-in user.
   */
  public User getCurrentUser();

  /**
   * The user the work is done for; the current user unless another one was set.
   */
  public User getEffectiveUser();

  public void setEffectiveUser(User user);

  /**
   * Sets the effective user by user key.
   */
  public void setEffectiveUser(Long userKey) throws ICCException;

  /**
   * The partner of the effective user, null without one.
   */
  public IRdLightWeightPartner getEffectivePartner() throws ICCException;
}
