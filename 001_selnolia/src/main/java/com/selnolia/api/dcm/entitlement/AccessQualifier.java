package com.selnolia.api.dcm.entitlement;

import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.dcm.authentication.User;

/**
 * Decides one "fixed" entry of an access control list (the root-group bit and the custom checks
 * Entitlement.CustomCheck1..4): whether the user qualifies for the target object.
 */
public interface AccessQualifier {

  public boolean qualifies(User user, IAccC3PrimaryRW target);
}
