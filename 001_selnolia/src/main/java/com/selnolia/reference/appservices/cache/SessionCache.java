/*
 * Map-style cache that keeps its entries in one Ehcache cache shared by all instances. Each HTTP
 * session's entries stay apart because every key is prefixed with the session id and, by default,
 * the current flow's effective user. The first instance built loads the shared cache from
 * UserCache.xml. Every instance also binds to a set of full keys held as a session attribute; put
 * and remove keep that set current, so clear can drop just this session's entries. Operations that
 * would need to see across all sessions, such as size and keySet, throw
 * UnsupportedOperationException.
 */
package com.selnolia.reference.appservices.cache;

import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;
import com.selnolia.api.cacheservice.CacheMap;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.cacheservice.BaseCacheMap;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A memory cache for short lived data, with keys scoped to the current user's session.
 *
 * This cache is NOT thread safe - the key entries are kept per session without synchronization.
 */
public class SessionCache implements CacheMap {

   /**
    * Passing false scopes keys to the session alone, without the effective user part.
    */
   public SessionCache(boolean f) throws InstantiationException {
      this();
      myUseEffectiveUser = f;
   }
   
   public SessionCache() throws InstantiationException {
      // Locking on the class means concurrent first constructions build the shared cache only
      // once.
      synchronized (getClass()) {
         if ( myCache == null ) {
            long t1 = System.currentTimeMillis();
            
            String configFile = FilePathConstructor.getPropertiesPath("UserCache.xml");
            
            CacheManager mgr = new CacheManager(configFile);
            
            Cache cache = mgr.getCache("SessionCache");          
            myCache = new BaseCacheMap( cache );
            long t2 = System.currentTimeMillis();
            
            SessionCache.log.debug("SessionCache init time: " + ( t2 - t1 ) + " msec");
         }
         // Instances created in the same session share this one key set, so a clear through any of
         // them also removes entries put through the others.
         keyEntries = (Set)SelnoliaAppEnv.getCurrentSession().getAttribute(SESSION_CACHE_KEY_ENTRIES);
         if (keyEntries == null) {
        	 keyEntries = new HashSet();
        	 SelnoliaAppEnv.getCurrentSession().setAttribute(SESSION_CACHE_KEY_ENTRIES, keyEntries);
         }
      }
   }

   public int size() {
      throw new UnsupportedOperationException();
   }

   public boolean isEmpty() {
      throw new UnsupportedOperationException();
   }

   public boolean containsKey(Object keyObject) {
      // Keys are turned into strings, so two keys with the same toString value address the same
      // entry, and a null key throws NullPointerException.
      return myCache.containsKey( getKeyPrefix()+keyObject.toString() );
   }
   
   public boolean containsValue(Object object) {
      throw new UnsupportedOperationException();
   }
   
   public Object get(Object keyObject) {

      long t1 = System.currentTimeMillis();
      Object o = myCache.get( getKeyPrefix()+keyObject.toString() );
      long t2 = System.currentTimeMillis();
      
      SessionCache.log.debug("SessionCache get time: " + ( t2 - t1 ) + " msec");
      
      return o;
   }
   
   public Object put(Object keyObject, Object value) {
      String key = getKeyPrefix()+keyObject.toString();
      long t1 = System.currentTimeMillis();
      Object o = myCache.put( key, value );
      long t2 = System.currentTimeMillis();
      
      SessionCache.log.debug("SessionCache put time: " + ( t2 - t1 ) + " msec");
      
      // The full prefixed key is recorded after the store, so clear can later remove it.
      keyEntries.add(key);
      return o;
   }

   public Object remove(Object keyObject) {
   	String key = getKeyPrefix() + keyObject.toString();
   	keyEntries.remove(key);
   	return myCache.remove(key);
   }

   public void putAll(Map map) {
    for (Iterator entries = map.keySet().iterator(); entries.hasNext(); ) {
        Object key = entries.next();
        put( key, map.get( key ) );
    }
   }
   
   
   /**
    * Removes only the keys this session has recorded, leaving other sessions' entries in the
    * shared cache untouched.
    */
   public void clear() {
   	Iterator it = keyEntries.iterator();
   	while (it != null && it.hasNext()) {
   		String key = (String)it.next();
   		myCache.remove(key);
   	}
   	keyEntries.clear();
   }

   public Set keySet() {
      throw new UnsupportedOperationException();
   }

   public Collection values() {
      throw new UnsupportedOperationException();
   }

   public Set entrySet() {
      throw new UnsupportedOperationException();
   }
    
   public Cache getCache() {
      return myCache.getCache();
   }
   
   public String getCacheName() {
      return myCache.getCacheName();
   }
   
   public CacheManager getCacheManager() {
      return myCache.getCacheManager();
   }
   
   public void printStatistics( PrintWriter p ) {
      myCache.printStatistics(p);
   }
   

   protected static String getSessionID() 
   {
      return SelnoliaAppEnv.getCurrentSession().getId();
   }

   /**
    * The prefix is computed once per instance and then cached. For session id "abc" and effective
    * user "u1" it is "abc_u1_". If the flow lookup fails, the error is logged and the prefix stays
    * "abc_", and that value is kept for all later calls.
    */
   protected String getKeyPrefix() {

      if ( prefix == null ) {
         prefix = getSessionID()+"_";

         if (myUseEffectiveUser) {
            try {
        		IFlowManager flowMgr = (IFlowManager)OMWrapper.getObject(IFlowManager.class);
        		IFlowContext ctx = flowMgr.getCurrentFlow();
        		String key = ctx.getEffectiveUser().toString();
        		if (key != null)
        			prefix += key+"_";
            } catch (Exception e) {
            	log.error("Error in getKeyPrefix()", e);
            }
         }
      }
      return prefix;
   }

   private static CacheMap myCache = null;
   private static final Logger log = LogManager.getLogger(SessionCache.class);

   private boolean myUseEffectiveUser = true;
   private String prefix = null;
   private Set keyEntries = null;
   
   public static final String SESSION_CACHE_KEY_ENTRIES = "SessionCacheKeyEntries";
   
}
