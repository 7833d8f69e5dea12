package com.selnolia.api.apps.profileMgr.userMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.dcm.authentication.User;

/**
 * What users may do with other users' profiles.
 */
public interface IUserSecurityPolicies {

  /**
   * Whether the user may perform the action on the user contact.
   */
  public boolean canPerformAction(User user, IAccUserContactHelper userContactHelper, String action);

  /**
   * Whether the user may perform the action on the partner (account): ReadUser, Read/Edit
   * CreditLimitOnAccount, StatusOnAccount, MaxRepsOrNodesPerAccount.
   */
  public boolean canPerformAction(User user, IRdPartnerHelper partnerHelper, String action);

  /**
   * Whether the user contact is a manager.
   */
  public boolean isManager(IRdUserContactHelper userContactHelper);

  public boolean isManager(User user);
}
