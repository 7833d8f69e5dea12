package com.selnolia.api.objmgr;

/**
 * Static access to the object manager: an interface or logical name is mapped to its
 * implementation through the object map (WEB-INF/properties/ObjectMap.xml); a concrete class that
 * the map does not name is created as it is. Each call gives a new instance.
 */
public class OMWrapper {

  /**
   * @return An instance of the type asked for (of its implementation in the object map).
   */
  @SuppressWarnings("unchecked")
  public static <T> T getObject(Class<T> clz) throws ObjMgrException {
    return (T) getObjectByName(clz.getName(), null);
  }

  /**
   * @param ctorArgs Arguments of the implementation's constructor; it is chosen by their number and
   *                 types (a null fits any reference parameter).
   */
  @SuppressWarnings("unchecked")
  public static <T> T getObject(Class<T> clz, Object... ctorArgs) throws ObjMgrException {
    return (T) getObjectByName(clz.getName(), ctorArgs);
  }

  public static Object getObjectByName(String name) throws ObjMgrException {
    return getObjectByName(name, null);
  }

  public static Object getObjectByName(String name, Object[] ctorArgs) throws ObjMgrException {
    return ObjectMap.getInstance().create(name, ctorArgs);
  }

  /**
   * @return The implementation class of the name.
   */
  public static Class getClass(String name) throws ObjMgrException {
    return ObjectMap.getInstance().getImplementation(name);
  }

  /**
   * Reads the object map again (once the deployed directory is known).
   */
  public static void reloadObjectMap() {
    ObjectMap.getInstance().reload();
  }
}
