package com.selnolia.api.accessPolicy;

import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

/**
 * Gives out the PolicyManager named in the object map; it is created once.
 */
public class AccessPolicyFactory {

  private static PolicyManager s_policyManager = null;

  private AccessPolicyFactory() {
  }

  public static synchronized PolicyManager getPolicyManager() {
    if (s_policyManager == null) {
      try {
        s_policyManager = (PolicyManager) OMWrapper.getObject(PolicyManager.class);
      } catch (ObjMgrException e) {
        throw new SelnoliaRuntimeException("Configuration Failure: PolicyManager missing from ObjectMap", e);
      }
    }
    return s_policyManager;
  }

  /**
   * Drops the policy manager, so the next call reads the policies again.
   */
  public static synchronized void reset() {
    s_policyManager = null;
  }
}
