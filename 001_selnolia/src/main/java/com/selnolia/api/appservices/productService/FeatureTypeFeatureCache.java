/*
 * Caches the feature types that some CategoryXType row marks with FilterFlag 1, and all features
 * of those types, both ordered by SequenceId and kept per locale key. getInstance builds an
 * instance on its first request while holding a lock on the shared static map, then reuses it
 * until freeCache empties the map. After construction the two instance maps are only read, so the
 * lookups take no lock. A read failure surfaces as ProductServiceException and caches nothing.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.FeatureListBean;
import com.selnolia.bean.simple.FeatureTypeListBean;
import com.selnolia.bean.simple.IRdFeature;
import com.selnolia.bean.simple.IRdFeatureType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The feature types that refine searches (those a category assigns with FilterFlag 1) and their
 * features, per locale (null is the default locale), read once until freeCache.
 */
public class FeatureTypeFeatureCache
{
    /**
     * Locale key to instance; every access is synchronized on this map.
     */
    private static final Map s_instances = new HashMap();

    /**
     * LinkedHashMaps keep the SequenceId order of the queries, and getAllRefineFilterFeature
     * returns features in that order.
     */
    private final Map m_featureTypes = new LinkedHashMap();
    private final Map m_features = new LinkedHashMap();

    private FeatureTypeFeatureCache(String locale) throws ProductServiceException
    {
        try
        {
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            dc.disableAccessCheck();
            FeatureTypeListBean types = (FeatureTypeListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.FeatureTypeListBean");
            types.addSort("SequenceId", true);
            // the feature types some category refines its searches by (CategoryXType FilterFlag 1)
            IDsQuery refining = QueryHelper.newWhereClause("FilterFlag", DsQueryOperators.EQUALS, new Long(1));
            types.restore(dc, QueryHelper.newSubQuery("FeatureTypeKey", "CategoryXType", "FeatureTypeKey", refining));
            for (Iterator it = types.getFeatureTypeIterator(); it.hasNext();)
            {
                IRdFeatureType ft = (IRdFeatureType) it.next();
                m_featureTypes.put(ft.getFeatureTypeKey(), ft);
            }
            // Without refining types the feature query is skipped, so the key list below is never
            // empty and the feature map stays empty.
            if (m_featureTypes.size() > 0)
            {
                FeatureListBean features = (FeatureListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.FeatureListBean");
                features.addSort("SequenceId", true);
                // EQUALS with a list of keys selects the features of any refine type; the key set
                // is copied into an ArrayList to pass it to the query.
                IDsQuery q = QueryHelper.newWhereClause("FeatureTypeKey", DsQueryOperators.EQUALS, new ArrayList(m_featureTypes.keySet()));
                features.restore(dc, q);
                for (Iterator it = features.getFeatureIterator(); it.hasNext();)
                {
                    IRdFeature f = (IRdFeature) it.next();
                    m_features.put(f.getFeatureKey(), f);
                }
            }
        }
        catch (ICCException e)
        {
            // Wraps any data-service failure; getInstance stores an instance only after the
            // constructor returns, so a failed build is never cached.
            throw new ProductServiceException("Cannot read the refine filter features", e);
        }
    }

    public static FeatureTypeFeatureCache getInstance(String locale) throws ProductServiceException
    {
        // A null locale is stored under the empty string, so null and "" share one instance.
        String key = (locale == null) ? "" : locale;
        // The check and the creation both run under the lock, so two concurrent first calls for
        // one locale build a single instance; calls for other locales wait meanwhile, including
        // during the database read.
        synchronized (s_instances)
        {
            FeatureTypeFeatureCache c = (FeatureTypeFeatureCache) s_instances.get(key);
            if (c == null)
            {
                c = new FeatureTypeFeatureCache(locale);
                s_instances.put(key, c);
            }
            return c;
        }
    }

    /**
     * Later getInstance calls read the database again; instances already handed out keep their old
     * data.
     */
    public static void freeCache()
    {
        synchronized (s_instances)
        {
            s_instances.clear();
        }
    }

    /** The features (IRdFeature) of all refine filter feature types. */
    public Iterator getAllRefineFilterFeature()
    {
        // Iterates over a copy, so callers cannot remove entries from the cached map through the
        // iterator.
        return new ArrayList(m_features.values()).iterator();
    }

    /**
     * Null for a key that is not a feature of a refine filter type.
     */
    public IRdFeature getRefineFilterFeature(Long featureKey)
    {
        return (IRdFeature) m_features.get(featureKey);
    }

    /**
     * Null for a key that no category marks with FilterFlag 1.
     */
    public IRdFeatureType getRefineFilterFeatureType(Long featureTypeKey)
    {
        return (IRdFeatureType) m_featureTypes.get(featureTypeKey);
    }
}
