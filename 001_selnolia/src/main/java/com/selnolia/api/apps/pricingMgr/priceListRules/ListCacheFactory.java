package com.selnolia.api.apps.pricingMgr.priceListRules;

import com.selnolia.api.caching.CacheFactory;
import com.selnolia.api.caching.ISelnoliaCache;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class gets, puts and removes IListCache cache items.
 */
public class ListCacheFactory {
    private static final Logger LOG = LogManager.getLogger(ListCacheFactory.class);

    /** The name of the cache where items created here should be put.  */
    public static final String CACHE_NAME = "priceListRuleListCache";

    /**
     * Gets the cache item for the passed in list name.  This fetches
     * the item from the specified cache; if it cannot be fetched,
     * null is returned.
     *
     * @param listName the list name for which the cache item is fetched.
     * @return the cache item for the list name, or null.
     */
    public static IListCache get(String listName) {
        ISelnoliaCache cache = CacheFactory.getCache(CACHE_NAME);
        ListCacheId id = new ListCacheId(listName);
        IListCache obj = null;
        try {
            // Any exception from the fetch or the cast is logged and swallowed, so callers get
            // null both for a missing entry and for a failed fetch.
            obj = (IListCache)cache.getObject(id);
        }
        catch (Exception ex) {
            LOG.error("Error fetching cache item", ex);
        }

        return obj;
    }

    /**
     * Adds an entry into the cache for the ListCache.
     *
     * @param entry the entry to be placed in the cache.
     */
    public static void put(IListCache entry) {
        ISelnoliaCache cache = CacheFactory.getCache(CACHE_NAME);
        // The key is built from the entry's own list name, so get() with that same name reaches
        // this entry.
        ListCacheId id = new ListCacheId(entry.getListName());
        cache.setObject(id, entry);
    }

    /**
     * Removes all the entries in the cache that are keyed by the
     * values in the supplied list.
     *
     * @param listNames the list names for which the associated
     * ListCache cache items should be removed.
     */
    public static void invalidateEntries(ArrayList listNames) {
        // A null or empty list does nothing. Each name triggers a full scan of the cache keys.
        // Entries are matched by the list name they hold, not by their key, so the cost is names
        // times cache size.
        if (null != listNames && listNames.size() > 0) {
            for (int i=0; i<listNames.size(); i++) {
                ISelnoliaCache cache = CacheFactory.getCache(CACHE_NAME);
                ArrayList keys = cache.keys();
                for (int j=0; j<keys.size(); j++) {
                    String cacheId = (String)keys.get(j);
                    IListCache obj = (IListCache)cache.getAttribute(cacheId);
                    if (null != obj && null != obj.getListName()) {
                        // Each list element is cast to String, so a non-String element throws
                        // ClassCastException.
                        String currentListName = (String)listNames.get(i);
                        if (currentListName.equals(obj.getListName())) {
                            cache.removeAttribute(cacheId);
                        }
                    }
                }
            }
        }
    }
}
