/*
 * Resolves a cache key to a shared Map and wraps it as an ISelnoliaCache through OMWrapper.
 * getCache calls getMap, which builds the EhCache CacheManager through init() on first use. It
 * then reads cacheTypes.properties to pick the map class for the key and stores the result in the
 * static m_map, so later calls reuse it. The four scope getters only pass fixed keys to getCache.
 * Object-manager and file errors are logged and leave getCache returning null.
 */
package com.selnolia.api.caching;

import com.selnolia.api.cacheservice.CacheMap;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.dcm.core.SelnoliaContext;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out ISelnoliaCache wrappers by key. The backing map for each key is built once and kept
 * in m_map for the life of the class, so all callers of one key share the same map.
 */
public class CacheFactory {

  private static final Logger log = LogManager.getLogger(CacheFactory.class);
  public static final String APPLICATION_SCOPE = "APPLICATION_SCOPE";
  public static final String SESSION_SCOPE = "SESSION_SCOPE";
  public static final String REQUEST_SCOPE = "REQUEST_SCOPE";
  public static final String MRU_SCOPE = "MRU_SCOPE";
  private static String m_baseDir = "WEB-INF/properties";
  private static String m_configFile = "EhCache.xml";
  private static HashMap m_map = new HashMap();
  private static CacheManager m_manager = null;
  /**
   * Class name that, when given as a key's value in cacheTypes.properties, selects a map backed by
   * an EhCache cache.
   */
  private static String m_ehCacheName = Cache.class.getName();

  /**
   * Creates the single CacheManager from EhCache.xml. The path is relative unless a
   * SelnoliaContext exists to adjust it. The null check inside this synchronized method means
   * only the first call builds the manager.
   */
  private static synchronized void init() {
    if (m_manager == null) {
      String fileName;
      if (SelnoliaContext.getContext() == null)
	fileName = m_baseDir + "/" + m_configFile;
      else
	fileName = SelnoliaContext.getContext().adjustFileName(m_baseDir + "/" + m_configFile);
      m_manager = CacheManager.create(fileName);
    }
  }

  /**
   * Same as init() but with a caller-supplied directory. Once m_manager exists the argument is
   * ignored, so whichever init runs first fixes the config path.
   */
  private static synchronized void init(String baseDir) {
    if (m_manager == null) {
      String fileName;
      if (SelnoliaContext.getContext() == null)
	fileName = baseDir + "/" + m_configFile;
      else
	fileName = SelnoliaContext.getContext().adjustFileName(baseDir + "/" + m_configFile);
      m_manager = CacheManager.create(fileName);
    }
  }

  /**
   * Synchronized so two first-time callers for one key cannot both build and store a map. The
   * properties file is read again on every miss, not once.
   */
  private static synchronized Map getMap(String key)
      throws ObjMgrException, FileNotFoundException, IOException {
    Map ret = null;

    if (m_manager == null)
      init();

    if ((ret = (Map)m_map.get(key)) == null) /* not in map, look it up */ {
      Properties props = new Properties();
      String fileName;
      if (SelnoliaContext.getContext() == null)
	fileName = "WEB-INF/properties/cacheTypes.properties";
      else
	fileName = SelnoliaContext.getContext().adjustFileName("WEB-INF/properties/cacheTypes.properties");
      InputStream is = new FileInputStream(fileName);
      String cacheType = null;
      props.load(is);
      is.close();
      // A key with no entry gets java.util.HashMap as its type name, which is not the EhCache
      // name, so it goes to the getObjectByName branch.
      cacheType = props.getProperty(key, HashMap.class.getName()); /* default, to HashMap */
      if (cacheType.equals(m_ehCacheName)) {
	if (m_manager.cacheExists(key)) {
	  Cache aCache = m_manager.getCache(key);
	  ret = (Map)OMWrapper.getObject(CacheMap.class, aCache);
	} else {
	  // The key is typed as EhCache but EhCache.xml defines no cache by that name, so a plain map
	  // with no EhCache behind it is used.
	  ret = new HashMap();
	}
      } else {
        ret = (Map)OMWrapper.getObjectByName(cacheType);
      }
      // The map is stored even when it came from a fallback, so editing the properties file later
      // has no effect on keys already loaded.
      m_map.put(key, ret);
    }
    return ret;
  }

  public static ISelnoliaCache getApplicationCache() {
    return getCache(APPLICATION_SCOPE);
  }

  public static ISelnoliaCache getSessionCache() {
    return getCache(SESSION_SCOPE);
  }

  public static ISelnoliaCache getRequestCache() {
    return getCache(REQUEST_SCOPE);
  }

  public static ISelnoliaCache getMRUCache() {
    return getCache(MRU_SCOPE);
  }

  /**
   * Returns null rather than throwing when the map or wrapper cannot be built, so callers must
   * check the result.
   */
  public static ISelnoliaCache getCache(String key) {
    ISelnoliaCache ret = null;

    try {
      Map map = getMap(key);
      ret = (ISelnoliaCache)OMWrapper.getObject(ISelnoliaCache.class, map);
    } catch (ObjMgrException ex) {
      log.error("Unable to create an ISelnoliaCache", ex);
    } catch (FileNotFoundException ex) {
      log.error("Unable to open cacheTypes.properties from WEB-INF/properties", ex);
    } catch (IOException ex) {
      log.error("Unable to read cacheTypes.properties from WEB-INF/properties", ex);
    }
    return ret;
  }

}
