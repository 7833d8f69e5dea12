package com.selnolia.api.context;

import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

/**
 * Gives the services that know the users of a session; the user manager is the IUserManager of
 * the object map.
 */
public class SessionContext {

  private SessionContext() {
  }

  public static IUserManager getUserManager() {
    try {
      return (IUserManager) OMWrapper.getObject(IUserManager.class);
    } catch (ObjMgrException e) {
      throw new SelnoliaRuntimeException("Configuration Failure: IUserManager missing from ObjectMap", e);
    }
  }
}
