/*
 * Resolves a name, usually an interface's class name, to an implementation class and builds an
 * instance of it by reflection. The name-to-class table is built lazily from every matching
 * class-path resource and then the deployed-directory file, and kept until reload() clears it.
 * Instance requests go through create, which calls getImplementation and then picks a public
 * constructor fitting the supplied arguments. Table access is synchronized, and the table is built
 * locally before being published.
 */
package com.selnolia.api.objmgr;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.selnolia.api.resourceLocator.ResourceLocator;

/**
 * The object map: every class-path resource WEB-INF/properties/ObjectMap.xml (each part ships its
 * own entries) and the file of that name under the deployed directory, merged. Format:
 * <pre>
 * &lt;ObjectMap&gt;
 *   &lt;Object Name="interface or logical name" Class="implementation class"/&gt;
 * &lt;/ObjectMap&gt;
 * </pre>
 */
class ObjectMap implements ObjManager {

  private static final Logger log = LogManager.getLogger(ObjectMap.class);

  static final String MAP_RESOURCE = "WEB-INF/properties/ObjectMap.xml";

  /**
   * Null means not yet read or cleared by reload; map() rebuilds it on the next access.
   */
  private Map m_map = null;

  static ObjectMap getInstance() {
    return (ObjectMap) OMFactory.getObjManager();
  }

  public Object getObject(Class clz) throws ObjMgrException {
    return create(clz.getName(), null);
  }

  public Object getObjectByName(String name) throws ObjMgrException {
    return create(name, null);
  }

  /**
   * Reads the map again (StandAloneInitHelper calls it once the deployed directory is set).
   */
  synchronized void reload() {
    m_map = null;
  }

  private synchronized Map map() {
    if (m_map == null) {
      Map map = new HashMap();
      ClassLoader cl = loader();
      try {
        // Each copy of the resource across the class path is merged into one table; a copy that
        // fails is logged and skipped.
        Enumeration urls = cl.getResources(MAP_RESOURCE);
        while (urls.hasMoreElements()) {
          URL url = (URL) urls.nextElement();
          try {
            load(url, map);
          } catch (Exception e) {
            log.error("Cannot read the object map " + url, e);
          }
        }
        // Read last, so its entries replace any class-path entry with the same Name.
        File file = new File(ResourceLocator.getDeployedDir(), MAP_RESOURCE);
        if (file.isFile()) {
          load(file.toURI().toURL(), map);
        }
      } catch (Exception e) {
        log.error("Cannot read the object map", e);
      }
      // Stored even when reading partly failed, so a broken source is not retried until reload().
      m_map = map;
    }
    return m_map;
  }

  private void load(URL url, Map map) throws Exception {
    InputStream in = url.openStream();
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      NodeList objects = root.getElementsByTagName("Object");
      for (int i = 0; i < objects.getLength(); i++) {
        Element object = (Element) objects.item(i);
        // A repeated Name overwrites the earlier entry, so the source read later wins.
        map.put(object.getAttribute("Name"), object.getAttribute("Class"));
      }
      log.debug("Loaded object map " + url + ": " + objects.getLength() + " entries");
    } finally {
      in.close();
    }
  }

  Class getImplementation(String name) throws ObjMgrException {
    String className = (String) map().get(name);
    try {
      if (className != null) {
        // Initializing the class here runs static initializers, so failures surface as the
        // LinkageError caught below.
        return Class.forName(className, true, loader());
      }
      // An unmapped name is tried as a concrete class; interfaces and abstract classes cannot be
      // instantiated, so they count as missing from the map.
      Class clz = Class.forName(name, true, loader());
      if (clz.isInterface() || Modifier.isAbstract(clz.getModifiers())) {
        throw new ObjMgrException(name + " missing from ObjectMap");
      }
      return clz;
    } catch (ClassNotFoundException e) {
      throw new ObjMgrException((className == null ? name + " missing from ObjectMap" : "Class of " + name + " not found: " + className), e);
    } catch (LinkageError e) {
      throw new ObjMgrException("Class of " + name + " cannot be loaded: " + e);
    }
  }

  Object create(String name, Object[] args) throws ObjMgrException {
    Class clz = getImplementation(name);
    if (args == null) {
      args = new Object[0];
    }
    // Only public constructors are listed, in no fixed order, so when several fit, which one runs
    // is not defined.
    Constructor[] ctors = clz.getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      if (fits(ctors[i].getParameterTypes(), args)) {
        try {
          return ctors[i].newInstance(args);
        } catch (InvocationTargetException e) {
          Throwable t = e.getTargetException();
          // A constructor's own ObjMgrException is rethrown unwrapped, keeping its message and
          // cause.
          if (t instanceof ObjMgrException) {
            throw (ObjMgrException) t;
          }
          throw new ObjMgrException("Cannot create " + clz.getName() + " for " + name + ": " + t,
              t instanceof Exception ? (Exception) t : e);
        } catch (Exception e) {
          throw new ObjMgrException("Cannot create " + clz.getName() + " for " + name, e);
        }
      }
    }
    throw new ObjMgrException("No constructor of " + clz.getName() + " for " + args.length + " arguments");
  }

  /**
   * Null fits any reference parameter but no primitive; otherwise types compare through wrappers,
   * so ("a", 5) fits (String, int) but ("a", null) does not.
   */
  private static boolean fits(Class[] types, Object[] args) {
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      if (args[i] == null) {
        if (types[i].isPrimitive()) {
          return false;
        }
      } else if (!wrap(types[i]).isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  private static Class wrap(Class type) {
    if (!type.isPrimitive()) return type;
    if (type == int.class) return Integer.class;
    if (type == long.class) return Long.class;
    if (type == boolean.class) return Boolean.class;
    if (type == double.class) return Double.class;
    if (type == float.class) return Float.class;
    if (type == short.class) return Short.class;
    if (type == byte.class) return Byte.class;
    return Character.class;
  }

  /**
   * Prefers the calling thread's context loader, falling back to this class's loader when none is
   * set.
   */
  private static ClassLoader loader() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return cl != null ? cl : ObjectMap.class.getClassLoader();
  }
}
