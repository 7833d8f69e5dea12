package com.selnolia.api.dispatchAuthorization;

import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

/**
 * Gives access to the entitlement repository named in the object map.
 */
public class EntitlementFactory {

  private static EntitlementRepository s_repository = null;

  /**
   * The repository is created once, on first use.
   */
  public static synchronized EntitlementRepository getRepository() {
    if (s_repository == null) {
      try {
        s_repository = (EntitlementRepository) OMWrapper.getObject(EntitlementRepository.class);
      } catch (ObjMgrException e) {
        throw new SelnoliaRuntimeException("Configuration Failure: EntitlementRepository missing from ObjectMap", e);
      }
    }
    return s_repository;
  }
}
