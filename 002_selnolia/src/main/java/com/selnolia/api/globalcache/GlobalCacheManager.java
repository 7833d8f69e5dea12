package com.selnolia.api.globalcache;

import com.selnolia.api.preferences.LegacyPreferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**- A manager class to provide access to a cache object.
   This class provides access to the globalcache object instance
   for different types of caches. A user can make use of different
   caching implementations without regard to the type of caching.

   Usage:
   <div><pre>
   GlobalCache gCache = GlobalCacheManager.getGlobalCache();
   gCache.gc(); // call garbage collection.
   .
   .
   .
   </pre></div>

   This class can only be used statically. To set the cache
   implementation that gets used, the following Selnolia property
   must be set:

   <code>GlobalCache.globalCacheImplClass</code>

 */

public abstract class GlobalCacheManager{
    private static final Logger log = LogManager.getLogger(GlobalCacheManager.class);
    private static GlobalCache gCache = null;

    /**
     * Returns null until initGlobalCache succeeds, and null again after an initialization that
     * failed.
     */
    public static final GlobalCache getGlobalCache(){
        return gCache;
    }
    
    public static final void initGlobalCache() throws CacheInitializationException{
    	log.info("> initGlobalCache");
        // The old instance is dropped first, so a failed re-initialization leaves no cache rather
        // than the previous one.
        if(gCache != null)
            gCache = null;

        try{
            String implClassName = LegacyPreferences.getString("GlobalCache.globalCacheImplClass");
            if(implClassName == null)
                throw new CacheInitializationException("Global Cache implementation class not set");
            // The class needs an accessible no-argument constructor and must implement
            // GlobalCache, or the cast below fails.
            Class classInst = Class.forName(implClassName); // load the implementation class
            gCache = (GlobalCache)classInst.newInstance();
            log.info("Global Cache initialized. Cache type: " + implClassName);
        }catch(Exception e){
            log.error(e);
            throw new CacheInitializationException(e);
        }
        log.info("< initGlobalCache");
    }

    public static void main(String args[]){
    }
}
