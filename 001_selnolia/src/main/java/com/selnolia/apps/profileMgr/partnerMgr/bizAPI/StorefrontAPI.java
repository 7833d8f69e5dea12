/*
 * Builds data-service conditions on StorefrontKey from the storefront tree of the current
 * storefront context, and lists the storefronts directly below the current one.
 * getQueryForStorefront picks keys by query type, using getDescendantStorefrontKeys for the hosted
 * ones, and turns them into one where clause. getImmediateChildStorefontKeys keeps its results in
 * a static cache shared by all instances and threads, guarded by locking on that map. A refresh
 * both reloads the context and empties the whole cache. Both paths reach the context through
 * getContext, which reports a failure to get it as a ProfileMgrException.
 */
package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontAPI;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.dcm.hosting.IStorefront;
import com.selnolia.dcm.hosting.IStorefrontContext;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queries over the hosted storefronts (object map: IStorefrontAPI), from the storefront tree of the
 * storefront context.
 * <ul>
 * <li>10 (SEARCH_STOREFRONTS): StorefrontKey = the storefront, i.e. its own partners and users;</li>
 * <li>20 (SEARCH_CUSTOMERS): StorefrontKey in the storefronts it hosts (all levels below it);</li>
 * <li>30 (SEARCH_CUSTOMERS_AND_STOREFRONTS): both.</li>
 * </ul>
 * Any other type gives no condition (null).
 */
public class StorefrontAPI implements IStorefrontAPI {

    /** Immediate child storefront keys per storefront key, filled on first use. */
    private static final Map childCache = new HashMap();

    public StorefrontAPI() {
    }

    public IDsQuery getQueryForStorefront(Long storefrontKey, int queryType) throws ProfileMgrException {
        // A null key gives no condition (null) whatever the query type; the descendant lookup
        // further down also depends on a non-null key.
        if (storefrontKey == null) {
            return null;
        }
        List keys = new ArrayList();
        switch (queryType) {
            case SEARCH_STOREFRONTS:
                keys.add(storefrontKey);
                break;
            case SEARCH_CUSTOMERS:
                keys.addAll(getDescendantStorefrontKeys(storefrontKey));
                break;
            case SEARCH_CUSTOMERS_AND_STOREFRONTS:
                // The storefront comes first, and descendants never include it, so the list holds
                // no duplicate; for example, storefront 5 hosting 7 and 9 yields [5, 7, 9].
                keys.add(storefrontKey);
                keys.addAll(getDescendantStorefrontKeys(storefrontKey));
                break;
            default:
                return null;
        }
        if (keys.isEmpty()) {
            // no hosted storefront: a condition nothing meets
            return QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, new Long(Long.MIN_VALUE));
        }
        // One key gives a plain equality, more keys give EQUALS with a list, passed as a fresh
        // copy of the keys.
        if (keys.size() == 1) {
            return QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, (Long) keys.get(0));
        }
        return QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, new ArrayList(keys));
    }

    public Set getImmediateChildStorefontKeys(boolean refresh) throws ProfileMgrException {
        IStorefrontContext context = getContext(refresh);
        Long current = context.getCurrentStorefrontKey();
        // Reading and filling the cache happen under one lock, so a refresh can't clear it while
        // an entry is being built.
        synchronized (childCache) {
            // A refresh empties the cache for every storefront, not only the current one.
            if (refresh) {
                childCache.clear();
            }
            Set keys = (Set) childCache.get(current);
            if (keys == null) {
                keys = new LinkedHashSet();
                ArrayList descendants = context.getDescendantStorefronts(current);
                for (Iterator it = descendants.iterator(); it.hasNext();) {
                    IStorefront sf = (IStorefront) it.next();
                    // Only storefronts whose parent is the current one count, and the current one
                    // itself is skipped; a null current key matches nothing, so an empty set is
                    // cached under null.
                    if (sf != null && current != null && current.equals(sf.getParentStorefrontKey())
                            && !current.equals(sf.getStorefrontKey())) {
                        keys.add(sf.getStorefrontKey());
                    }
                }
                // Cached sets are handed out to every caller, so they are made read-only before
                // being stored and returned.
                keys = Collections.unmodifiableSet(keys);
                childCache.put(current, keys);
            }
            return keys;
        }
    }

    /** The keys of all storefronts below the storefront (not itself). */
    protected Set getDescendantStorefrontKeys(Long storefrontKey) throws ProfileMgrException {
        Set keys = new LinkedHashSet();
        ArrayList descendants = getContext(false).getDescendantStorefronts(storefrontKey);
        for (Iterator it = descendants.iterator(); it.hasNext();) {
            IStorefront sf = (IStorefront) it.next();
            // The storefront itself is left out; the set drops repeated keys and keeps the order
            // the context gives.
            if (sf != null && !storefrontKey.equals(sf.getStorefrontKey())) {
                keys.add(sf.getStorefrontKey());
            }
        }
        return keys;
    }

    private static IStorefrontContext getContext(boolean refresh) throws ProfileMgrException {
        try {
            // With refresh, the current context is asked for a refreshed one instead of being used
            // as it is.
            return refresh ? StorefrontContext.getStorefrontContext().getStorefrontContext(true)
                    : StorefrontContext.getStorefrontContext();
        } catch (RuntimeException e) {
            // Only the message of the RuntimeException is kept, not the exception itself.
            throw new ProfileMgrException("No storefront context: " + e.getMessage());
        }
    }
}
