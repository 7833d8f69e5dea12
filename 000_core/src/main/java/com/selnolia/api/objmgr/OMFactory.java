package com.selnolia.api.objmgr;

/**
 * Gives the program's object manager.
 */
public class OMFactory {

  private static final ObjManager s_objManager = new ObjectMap();

  public static ObjManager getObjManager() {
    return s_objManager;
  }
}
