package com.selnolia.api.objmgr;

/**
 * Gives the implementation the object map names for an interface or a logical name.
 */
public interface ObjManager {

  public Object getObject(Class clz) throws ObjMgrException;

  public Object getObjectByName(String name) throws ObjMgrException;
}
