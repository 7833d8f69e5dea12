package com.selnolia.apps.systemAdmin.bizAPI;

import com.selnolia.api.apps.systemAdmin.ISysPropertiesStore;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdSysProperty;
import com.selnolia.bean.simple.IRdSysPropertyList;
import com.selnolia.bean.simple.SysPropertyListBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages system properties at the storefront level, providing a per-storefront
 * cache (HashMaps) and a loading mechanism. Properties nested under parent nodes
 * (other than the selnolia and BusinessRule nodes) are referenced
 * hierarchically with a period. BusinessRule values are directly accessible
 * without including the "BusinessRule." prefix. Properties not defined for a
 * storefront fall back to the default storefront.
 */
public class SysPropertiesStore implements ISysPropertiesStore {
  private static final Logger log = LogManager.getLogger(SysPropertiesStore.class);


  /**
   * Two HashMaps per storefront are used to track the flattened names.
   *   sysPropertyMap uses the property name as a key to retrieve the value
   *   sysKeyToNameMap uses the sysPropertyKey to retrieve its name
   */
  private static HashMap<Long, HashMap<String, String>> sysPropertyMap = new HashMap<Long, HashMap<String, String>>();
  /**
   * Both maps are filled together by restoreStorefrontMaps. reset and resetAll clear only
   * sysPropertyMap, but the next property lookup reloads both for that storefront.
   */
  private static HashMap<Long, HashMap<Long, String>>  sysKeyToNameMap = new HashMap<Long, HashMap<Long, String>>();
  

  /**
   * @return the name of the property corresponding to this key
   */
  public String getPropertyName(Long key) {
    if (log.isDebugEnabled()) log.debug("getPropertyName key=" + key);
    String rv = null;    
    // The storefront is taken from the current request. Outside a request, or for a null key, null
    // is returned and the cache is not touched.
    if ( key != null && (SelnoliaAppEnv.getRequest() != null) ) {
      Long sfKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
      rv = getStorefrontPropertyName(key, sfKey);       
    }    
    return rv;
  }

  
  /**
   * @return the name of the property corresponding to this key
   */
  public String getStorefrontPropertyName(Long key, Long storefrontKey) {
    HashMap<Long, String> map = getStoreFrontKeyToNameMap(storefrontKey);
    return map.get(key);     
  }
  

  /**
   * Returns the value for the given property. If the specified property does not exist, "null" is returned.
   */
  public String getProperty(String key) {
    if (log.isDebugEnabled()) log.debug("getProperty key=" + key);
    String rv = null;    
    
    // Outside a request, or for a null key, this returns null even if the property exists.
    if (key != null && (SelnoliaAppEnv.getRequest() != null)) {
      Long sfKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
      rv = getStorefrontProperty(key, sfKey);
    }
    return rv;
  }

  
  public String getString(String key) {
    if (log.isDebugEnabled()) log.debug("getString key=" + key);
    return getProperty(key);
  }
  

  public String getString(String key, String defaultValue) {
    if (log.isDebugEnabled()) log.debug("getString key=" + key + ", defaultValue=" + defaultValue);
    String rv = defaultValue;
    String value = getProperty(key);            
    if (value != null) {
      rv = value;
    }
    return rv;
  }
  

  public boolean getBoolean(String key) {
    if (log.isDebugEnabled()) log.debug("getBoolean key=" + key);
    return getBoolean(key, false);
  }
  

  public boolean getBoolean(String key, boolean defaultValue) {
    if (log.isDebugEnabled()) log.debug("getBoolean key=" + key + ", defaultValue=" + defaultValue);
    boolean rv = defaultValue;
    String value = getString(key);
    if (value != null) {
      try {
        // Boolean.valueOf does not throw. Any text other than "true", in any case, gives false
        // rather than the default; for example, "yes" gives false.
        rv = Boolean.valueOf(value).booleanValue();
      }
      catch (RuntimeException e) {
        rv = defaultValue;
        log.warn("Error converting property: " + key + ". Using default: " + rv); 
      }
    }
    return rv;
  }
  

  public int getInt(String key, int defaultValue) {
    if (log.isDebugEnabled()) log.debug("getInt key=" + key + ", defaultValue=" + defaultValue);

    int rv = defaultValue;
    String value = getString(key);
    if (value != null) {
      try {
        // Integer.valueOf rejects surrounding spaces. So " 5" or "5.0" logs a warning and returns
        // the default.
        rv = Integer.valueOf(value).intValue();
      }
      catch (NumberFormatException e) {
        rv = defaultValue;
        log.warn("Error converting property: " + key + ". Using default: " + rv); 
      }      
    }
    
    return rv;
  }
  

  @Override
  public void setString(String key, String value) {
    if (log.isDebugEnabled()) log.debug("setString key=" + key + " value=" + value);
    // Outside a request this does nothing.
    if (key != null && (SelnoliaAppEnv.getRequest() != null)) {
      Long sfKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
      setStorefrontProperty(key, value, sfKey);
    }

  }
  

  /**
   * Some properties list acceptable items, this method uses a tokenizer to create an enumeration.
   */
  public Enumeration getEnumeration(String key) {
    Vector v = new Vector();
    String value = getString(key);
    if (value != null) {
      // Commas and spaces are both delimiters, and empty tokens are skipped. So "a, b,,c" yields
      // a, b, c.
      StringTokenizer st = new StringTokenizer(value, ", ");
      while(st.hasMoreTokens()) {
        v.add(st.nextToken());
      }
    }
    return v.elements();
  }
  

  /**
   * For debug, logging & troubleshooting purposes only
   */
  public synchronized void dumpAllEntries() {
    
      Iterator iterator = sysPropertyMap.keySet().iterator();
      while(iterator.hasNext()) {
        Long sfKey = (Long)iterator.next();
        HashMap map = sysPropertyMap.get(sfKey);
        if (map == null) continue;
        Iterator it2 = map.keySet().iterator();
        while(it2.hasNext()) {
          String key = (String)it2.next();
          String value = (String)map.get(key);
          log.info(sfKey + ", " + key + " = " + value);
        }
        
      }
  }
  

  /**
   * Clears the cached property values of the given storefront, so that they are
   * restored from the database on the next access.
   */
  public synchronized void reset(Long sfKey) {
    // The key is kept with a null value. getStoreFrontPropertyMap treats null as not loaded and
    // reloads from the database.
    sysPropertyMap.put(sfKey, null);
  }
  

  /**
   * Clears the cached property values of all storefronts, so that they are
   * restored from the database on the next access.
   */
  public synchronized void resetAll() {
    log.warn("Dumping all the preference entries.");    
    sysPropertyMap = new HashMap<Long, HashMap<String, String>>();
  }
  

  /*
   * Load the storefront's properties from the database, sorted by key. If loading
   * fails, the error is thrown and nothing is cached.
   */
  protected HashMap[] loadStorefrontPropertyMaps(Long sfKey) {    
    try {
      log.info("Loading properties for storefront " + sfKey);
      
      SysPropertyListBean list = (SysPropertyListBean) OMWrapper.getObject(SysPropertyListBean.class);
      // Ascending key order matters. processStorefrontProperties resolves a parent's name only
      // from rows already seen, so a parent sorting after its child gives the child the prefix
      // "null.".
      list.addSort("SysPropertyKey", true);      
      IDsQuery query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, sfKey);      
      DataContext context = new DataContext();
      context.setMaxResults(-1);
      
      list.restore(context, query);
      return processStorefrontProperties(list);      
    }
    catch (Exception e) {
      // Nothing is cached, so the next lookup for this storefront loads it again.
      log.error(e.getMessage());
      throw new SelnoliaRuntimeException(e.getMessage(), e);
    }        
  }
    

  /*
   * Convert nested property values into name (and value) pairs, flattening nested names
   * with the name of the parent already seen in the list. The first map will contain
   * name/value pairs. The 2nd will contain key/name pairs.
   */
  protected HashMap[] processStorefrontProperties(IRdSysPropertyList propList) {
    // populate map with propKey & name, this is required to flatten nested names
    HashMap<Long, String>  key2NameMap = new HashMap<Long, String>();
    HashMap<String, String>  name2ValueMap = new HashMap<String, String>();

    Iterator iterator = propList.getIterator();
    while(iterator.hasNext()) {
      IRdSysProperty prop = (IRdSysProperty) iterator.next();
      Long    propKey      = prop.getSysPropertyKey();
      String  propValue     = prop.getValue();
      String  defaultValue = prop.getDefaultValue();      
      String  propName = prop.getName();      
      Long    parentKey = prop.getParentKey();      

      // if the value is null or empty, the default value for the property should be used instead
      if ( (propValue == null) || (propValue.trim().length() == 0) ) {
        propValue = defaultValue;
        if(log.isDebugEnabled()) log.debug("111 processStorefrontProperties, propName=" + propName + ", propValue=" + propValue + ", defaultValue=" + defaultValue);
      }

      // properties without any value are stored as empty strings
      if (propValue == null) propValue = "";

      // conditionally flatten the property names with the parent's name
      if ( ((parentKey != null) && !parentKey.equals(SELNOLIA_NODE))
          && !parentKey.equals(BUSINESS_RULE_NODE) )  {
        String parentName = key2NameMap.get(parentKey);
        String flattenedName = parentName + "." + propName;
        // the value and the name are entered into different Maps
        name2ValueMap.put(flattenedName, propValue);
        key2NameMap.put(propKey, flattenedName);
      }
      else if ( (parentKey != null) && parentKey.equals(BUSINESS_RULE_NODE) ) {
        // BusinessRule values are stored with the BusinessRule prefix
        String flattenedName = "BusinessRule" + "." + propName;
        name2ValueMap.put(flattenedName, propValue);
        key2NameMap.put(propKey, flattenedName);        
      }
      else {
        // Top-level properties and children of SELNOLIA_NODE keep their bare name.
        key2NameMap.put(propKey, propName);
        name2ValueMap.put(propName, propValue);
      }
    }

    // Index 0 is name to value and index 1 is key to name. restoreStorefrontMaps relies on this
    // order.
    return new HashMap[]{name2ValueMap, key2NameMap};
  }
  
  
  /**
   * @param key is the fully qualified name of the property
   * @return the value for this property name/sfKey
   */
  public String getStorefrontProperty(String key, Long sfKey) {
    HashMap map = getStoreFrontPropertyMap(sfKey);
    String rv = (String) map.get(key);

    // The lookup order for key "X" on storefront 5 is: "X" on 5, "BusinessRule.X" on 5, "X" on -1,
    // then "BusinessRule.X" on -1.
    if (rv == null) {
      String brKey= "BusinessRule" + "." + key;
      rv = (String) map.get(brKey);
    }

    // if rv is still null, the desired property has not been customized for this storefront, use the default.
    if (rv == null) {
      Long defaultStorefrontKey = new Long(-1l);
      map = getStoreFrontPropertyMap(defaultStorefrontKey);
      rv = (String) map.get(key);

      // try the BusinessRule value of the default storefront
      if (rv == null) {
        String brKey= "BusinessRule." + key;
        rv = (String) map.get(brKey);
      }
    }
    
    return rv;  
  }
  
  
  protected String setStorefrontProperty(String key, String value, Long sfKey) {
    String rv = null;
    
    // run through the Map keys to see if we have a name or business rule name match
    HashMap map = getStoreFrontPropertyMap(sfKey);
    String brKey = "BusinessRule." + key;
    
    // Unlike lookup, matching here is case-insensitive. Only the first matching entry is changed,
    // and no new entry is added. The change lives in the cache alone, so the next reset discards
    // it. Returns the previous value, or null if nothing matched.
    Iterator iterator = map.keySet().iterator();
    while(iterator.hasNext()) {
      String k = (String)iterator.next();
      if ( k.equalsIgnoreCase(key) || k.equalsIgnoreCase(brKey) ) {
        rv = (String) map.get(k);
        map.put(k, value);
        break;
      }
    }
    return rv;
  }
  

  /**
   * This inner method does the actual work of retrieving and loading a SysPreferences Map for nested properties
   */
  protected synchronized HashMap<String, String> getStoreFrontPropertyMap(Long sfKey) {
    // The whole database load runs while holding the instance lock, so concurrent first accesses
    // load a storefront once.
    HashMap<String, String> map = sysPropertyMap.get(sfKey);
    if (map == null) {
      restoreStorefrontMaps(sfKey);
      map = sysPropertyMap.get(sfKey);
    }
    return map;
  }
  

  /**
   * This inner method does the actual work of retrieving and loading a SysPreferences Map for nested properties
   */
  protected synchronized HashMap<Long, String> getStoreFrontKeyToNameMap(Long sfKey) {
    HashMap<Long, String> map = sysKeyToNameMap.get(sfKey);
    if (map == null) {
      restoreStorefrontMaps(sfKey);
      map = sysKeyToNameMap.get(sfKey);
    }
    return map;
  }
  
  
  /**
   * Gets the storefront maps from the database
   */
  protected void restoreStorefrontMaps(Long sfKey) {
    // Both synchronized getters call this while holding the lock.
    HashMap[] maps = loadStorefrontPropertyMaps(sfKey);
    sysPropertyMap.put(sfKey, maps[0]);
    sysKeyToNameMap.put(sfKey, maps[1]);    
  }

}
