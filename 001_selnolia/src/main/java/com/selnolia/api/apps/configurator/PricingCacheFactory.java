/*
 * Stores and fetches pricing entries in the "configPricingCache" cache under keys built by
 * PricingCacheId from model, partner, partner type, currency and a numeric id. get and put build
 * the id from the same five values, so an entry put is found by a get with matching arguments.
 * Each invalidation method returns at once if any argument is null; otherwise it walks the cache's
 * key list, reads each entry by its string key, and removes those that match the given currency,
 * partner type, partner or SKU.
 */
package com.selnolia.api.apps.configurator;

import com.selnolia.api.caching.CacheFactory;
import com.selnolia.api.caching.ISelnoliaCache;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PricingCacheFactory {
    private static final Logger log = LogManager.getLogger(PricingCacheFactory.class);

    /**
     * Returns the cached entry, or null when none is stored or the lookup throws, in which case
     * the error is logged.
     */
    public static IPricingCache get(
            String modelName, Long partner, String partnerType,
            String currency, long optionalUniqueId
            ) {
        ISelnoliaCache cache = CacheFactory.getCache("configPricingCache");
        // A negative optionalUniqueId leaves the id out of the key.
        PricingCacheId id = new PricingCacheId(modelName, partner, partnerType, currency, optionalUniqueId);
        IPricingCache obj = null;
        try {
            obj = (IPricingCache)cache.getObject(id);
        } catch (Exception ex) {
            log.error("Error fetching cache item", ex);
        }
        return obj;
    }

    /**
     * The key comes from the entry's own getters, so those values must be set before put; an entry
     * with the same five values replaces the earlier one.
     */
    public static void put(IPricingCache entry) {
        ISelnoliaCache cache = CacheFactory.getCache("configPricingCache");
        PricingCacheId id = new PricingCacheId(
            entry.getModelName(),
            entry.getPartner(),
            entry.getPartnerType(),
            entry.getCurrency(),
            entry.getUniqueId()
            );

        cache.setObject(id, entry);
    }

    /**
     * Removes entries whose currency and partner type both equal the arguments and that hold at
     * least one item for the SKU.
     */
    public static void invalidateEntries( String partnerType, String currency, String sku ) {
        if(partnerType == null || currency == null || sku == null) {
            return;
        }
        ISelnoliaCache cache = CacheFactory.getCache("configPricingCache");
        ArrayList keys = cache.keys();
        for(int i= 0; i< keys.size(); i++) {
            String cacheId = (String) keys.get(i);
            IPricingCache obj = (IPricingCache) cache.getAttribute(cacheId);
            if(obj == null || obj.getCurrency() == null || !obj.getCurrency().equals(currency)) {
                continue;
            }
            if(obj.getPartnerType() == null || !obj.getPartnerType().equals(partnerType)) {
                continue;
            }

            ArrayList items = obj.getSkuItems(sku);
            if(items != null && items.size() > 0) {
                cache.removeAttribute(cacheId);
            }
        }
    }

    /**
     * Like the three-argument version but ignores partner type; since currency was checked above,
     * only entries whose currency equals it match.
     */
    public static void invalidateSKUEntries( String currency, String sku ) {
        if(sku == null || currency == null) {
            return;
        }
        ISelnoliaCache cache = CacheFactory.getCache("configPricingCache");
        ArrayList keys = cache.keys();
        for(int i= 0; i< keys.size(); i++) {
            String cacheId = (String) keys.get(i);
            IPricingCache obj = (IPricingCache) cache.getAttribute(cacheId);
            if(obj != null && ((currency == null && obj.getCurrency() == null) || currency.equals(obj.getCurrency()))) {
                ArrayList items = obj.getSkuItems(sku);
                if(items != null && items.size() > 0) {
                    cache.removeAttribute(cacheId);
                }
            }
        }
    }

    /**
     * Removes every entry for this currency and partner type, whatever its SKU items.
     */
    public static void invalidateEntries( String partnerType, String currency ) {
        if(partnerType == null || currency == null) {
            return;
        }
        ISelnoliaCache cache = CacheFactory.getCache("configPricingCache");
        ArrayList keys = cache.keys();
        for(int i= 0; i< keys.size(); i++) {
            String key = (String) keys.get(i);
            IPricingCache cacheId = (IPricingCache) cache.getAttribute(key);
            if(cacheId == null || cacheId.getCurrency() == null || !cacheId.getCurrency().equals(currency)) continue;
            if(cacheId.getPartnerType() == null || !cacheId.getPartnerType().equals(partnerType)) continue;
            cache.removeAttribute(key);
        } 
    }

    /**
     * Removes every entry priced in this currency.
     */
    public static void invalidateEntries( String currency ) {
        if(currency == null) {
            return;
        }
        ISelnoliaCache cache = CacheFactory.getCache("configPricingCache");
        ArrayList keys = cache.keys();
        for(int i= 0; i< keys.size(); i++) {
            String key = (String) keys.get(i);
            IPricingCache cacheId = (IPricingCache) cache.getAttribute(key);
            if(cacheId == null || cacheId.getCurrency() == null || !cacheId.getCurrency().equals(currency)) continue;
            cache.removeAttribute(key);
        }
    }

    public static void invalidateEntries( Long partner ) {
        if(partner == null) {
            return;
        }
        ISelnoliaCache cache = CacheFactory.getCache("configPricingCache");
        ArrayList keys = cache.keys();
        for(int i= 0; i< keys.size(); i++) {
            String key = (String) keys.get(i);
            IPricingCache cacheId = (IPricingCache) cache.getAttribute(key);
            // Partners are compared by long value, so equal numbers match even when the Long
            // objects differ.
            if(cacheId == null || cacheId.getPartner() == null || cacheId.getPartner().longValue()  != partner.longValue() ) continue;
            cache.removeAttribute(key);
        }
    }
}
