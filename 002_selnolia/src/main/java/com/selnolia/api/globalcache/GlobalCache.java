package com.selnolia.api.globalcache;

import java.io.Serializable;

/** - interface for all cache implementations.

    Cache implementations generally must provide the following behavior:
    <ul>
    <li> the ability to store an item with a given lease duration
    <li> the ability to associate an item with a given key (overwriting)
    <li> the ability to determine if a given key exists in the cache.
    <li> the ability to get an item associated with a key.
    <li> the ability to remove an item from the cache associated with a key.
    <li> the ability to perform garbage collection (optional)
    </ul>

    Using the cache:
    The Cacheable interface can be implemented by any user. Obviously
    it is desirable that a cacheable object be object that are expensive
    to create. CacheableString and CacheableException are two example of 
    cacheable objects.

    store and cache methods can be used:
    <ul>
    <li>For caching exceptions:
    <div><pre>
        try{
            // something that throws an exception
        }catch(Exception e){
            gCache.cache(key, new CacheableException(e));
        }
    </pre></div>
    <li>For caching other cacheable strings
    <div><pre>
        String text = "<html><body>Hello World</body></html>"; 
        gCache.cache(key, new CacheableString(text));
    </pre></div>
    </ul>

    It is also possible to associate a lease duration with cached
    objects. A helpful constant GlobalCache.defaultLeaseDuration has been
    provided. It is set to the equivalent of 360,000ms.
    <div><pre>
        .
        .
        .
        gCache.cache(keyStr, cs, gCache.defaultLeaseDuration);
    </pre></div>

    Using the cache is very easy. Getting an item from a cache is as
    simple as using the get() method:
    <div><pre>
        .
        .
        . 
        String strg = (String)gCache.get(keyStr);
    </pre></div>

    The gCache instance used above can be obtained using a call to 
    GlobalCacheManager:
    <div><pre>
        gCache = GlobalCacheManager.getGlobalCache();
    </pre></div>

    No exception is thrown if the CacheKey is not found in the cache but
    instead a null value is returned.

    You are also required to cast the return type explicitly into its true
    type.
 */

public interface GlobalCache{

    /** store an object in the cache and generate a unique key */
    public String store(Serializable obj);

    /** store an object in the cache using the given key */
    public boolean store(String key, Serializable obj);

    /** cache an object and return its CacheKey */
    public String cache(Serializable obj);

    /** cache an object with a given lease duration */
    public String cache(Serializable obj, long leaseDuration);

    /** cache an object with a given key */
    public boolean cache(String key, Serializable obj);

    /** cache an object with a given lease and key */
    public boolean cache(String key, Serializable obj, long leaseDuration);

    /** returns true if key exists */
    public boolean contains(String key);

    /** retrieve the Cacheable associated with a given key */
    public Object get(String key);

    /** remove the object associated with a key from the cache */
    public Object remove(String key);

    /** run a garbage collection */
    public boolean gc();

    /** default lease duration: 6 minutes */
    public final long defaultLeaseDuration = 6000 * 60;
}
