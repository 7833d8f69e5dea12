package com.selnolia.api.apps.pricingMgr.priceListRules;

import com.selnolia.api.caching.CacheFactory;
import com.selnolia.api.caching.ISelnoliaCache;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class creates, gets and removes PriceListRuleCache cache items.
 */
public class PriceListRuleCacheFactory {
    private static final Logger LOG = LogManager.getLogger(PriceListRuleCacheFactory.class);

    /** The name of the cache where items created here should be put.  */
    public static final String CACHE_NAME = "priceListRuleCache";

    /**
     * Gets the cache item for the passed in priceListKey.  This fetches
     * the item from the specified cache; if it is not available there,
     * null is returned.
     *
     * @param priceListKey the priceListKey for which the cache item is fetched.
     * @return the cache item for the priceListKey, or null.
     */
    public static IPriceListRuleCache get(Long priceListKey) {
        ISelnoliaCache cache = CacheFactory.getCache(CACHE_NAME);
        // A null priceListKey throws NullPointerException in the id constructor. That happens
        // before the try block, so it is not caught here.
        PriceListRuleCacheId id = new PriceListRuleCacheId(priceListKey);
        IPriceListRuleCache obj = null;
        try {
            // Any exception is logged at info level and treated as a missing entry, so this method
            // returns null instead of throwing.
            obj = (IPriceListRuleCache)cache.getObject(id);
        }
        catch (Exception ex) {
            LOG.info("PriceListRuleCache: Cache item for " + priceListKey + " not available", ex);
        }

        return obj;
    }

    /**
     * Gets a new cache item for the passed in priceListKey.  It removes any
     * old cache item for the priceListKey from the cache.  It then creates a
     * new cache item for the priceListKey using the Object Manager.
     * @param priceListKey the priceListKey for which the cache item is
     * created.
     * @return the cache item created for the priceListKey.
     */
    public static IPriceListRuleCache getNew(Long priceListKey) {
        ISelnoliaCache cmgtCache = CacheFactory.getCache(CACHE_NAME);
        // An old entry is removed only when get() returned one. A fetch that failed inside get()
        // also returns null, so no removal happens in that case.
        IPriceListRuleCache cache = PriceListRuleCacheFactory.get(priceListKey);
        PriceListRuleCacheId id = new PriceListRuleCacheId(priceListKey);
        if (null != cache) {
            cmgtCache.removeObject(id);
        }
        IPriceListRuleCache newCache = null;
        try {
            // On ICCException newCache stays null; nothing is stored under the id and null is
            // returned.
            newCache = (IPriceListRuleCache)OMWrapper.getObject(IPriceListRuleCache.class, priceListKey);
        }
        catch (ICCException ice) {
            LOG.error("Object Manager could not create new IPriceListRuleCache object.", ice);
        }

        // Add it into the cache.

        if (null != newCache) {
            cmgtCache.setObject(id, newCache);
        }

        return newCache;
    }

    /**
     * Adds an entry into the cache for the PriceListRuleCache.
     *
     * @param entry the entry to be placed in the cache.
     */
    public static void put(IPriceListRuleCache entry) {
        ISelnoliaCache cache = CacheFactory.getCache(CACHE_NAME);
        // The entry's price list key must be non-null, because the id constructor calls toString
        // on it.
        PriceListRuleCacheId id = new PriceListRuleCacheId(entry.getPriceListKey());
        cache.setObject(id, entry);
    }

    /**
     * Removes all the entries in the cache that are keyed by the
     * values in the supplied list.
     *
     * @param priceListKeys the list of priceListKeys for which the associated
     * PriceListRuleCache cache items should be removed.
     */
    public static void invalidateEntries(ArrayList priceListKeys) {
        // A null or empty list does nothing. Each key triggers a full scan of the cache, and
        // entries are matched by the key they hold. Elements are cast to Long, so any other type,
        // Integer included, throws ClassCastException.
        if (null != priceListKeys && priceListKeys.size() > 0) {
            for (int i=0; i< priceListKeys.size(); i++) {
                ISelnoliaCache cache = CacheFactory.getCache(CACHE_NAME);
                ArrayList keys = cache.keys();
                for (int j=0; j<keys.size(); j++) {
                    String cacheId = (String)keys.get(j);
                    IPriceListRuleCache obj = (IPriceListRuleCache)cache.getAttribute(cacheId);
                    if (null != obj && null != obj.getPriceListKey()) {
                        Long currentListName = (Long)priceListKeys.get(i);
                        if (currentListName.equals(obj.getPriceListKey())) {
                            cache.removeAttribute(cacheId);
                        }
                    }
                }
            }
        }
    }
}
