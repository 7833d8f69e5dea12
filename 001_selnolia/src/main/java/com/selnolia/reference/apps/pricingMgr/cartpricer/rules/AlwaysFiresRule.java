package com.selnolia.reference.apps.pricingMgr.cartpricer.rules;

import com.selnolia.api.appservices.rulesEngine.IAction;

/**
 * A rule without condition: it performs its action every time it is fired. The cart pricer uses
 * it for the totalling steps between the discount rules.
 */
public class AlwaysFiresRule extends BasePricingRule {

  private IAction m_action;

  public AlwaysFiresRule(IAction action) {
    super(action.getClass().getName().substring(action.getClass().getName().lastIndexOf('.') + 1));
    m_action = action;
  }

  public boolean fire() throws Exception {
    m_action.perform(m_state);
    return true;
  }
}
