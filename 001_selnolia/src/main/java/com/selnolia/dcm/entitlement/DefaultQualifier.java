package com.selnolia.dcm.entitlement;

import com.selnolia.api.dcm.entitlement.AccessQualifier;
import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.dcm.authentication.User;

/**
 * Stands in for a fixed access check that is unknown or could not be loaded: nobody qualifies.
 */
public class DefaultQualifier implements AccessQualifier {

  public boolean qualifies(User user, IAccC3PrimaryRW target) {
    return false;
  }
}
