/*
 * Keeps recently stored configuration models in a bounded list, and one exemplar model per cache
 * key in a second bounded tier, so a lookup returns either a stored model or a clone of that key's
 * exemplar. put() first makes sure an exemplar exists for the model's key. It then admits the
 * model only if the model's walked properties match the exemplar's, and evicts the oldest entries
 * once either tier exceeds its configured size. get() removes whatever it returns from the list.
 * The model list is guarded by its own monitor, and the three exemplar structures by the
 * m_templateModels monitor.
 */
package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.BadCacheElementException;
import com.selnolia.api.apps.configurator.CacheConsistencyException;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.util.ConfigUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Model cache backed by a second tier of exemplar models; a key that is not
 * found in the model cache is served by cloning its exemplar.
 *
 * @see CacheConsistencyException
 * @see BadCacheElementException
 */

public class TwoTierCache extends ConfigCache
{
    private static final Logger log = LogManager.getLogger(TwoTierCache.class);

    /**
     * Model slots in insertion order: put() appends at the end and eviction removes index 0, so
     * index 0 holds the oldest surviving entry.
     */
    private ArrayList m_modelCache = new ArrayList();
    /**
     * Exemplar slots in insertion order, trimmed from index 0; this list and the two maps below
     * change together under this list's monitor.
     */
    private ArrayList m_templateModels =
        new ArrayList();
    /**
     * Maps each cache key to its current exemplar, the same object held in that key's latest slot
     * of m_templateModels.
     */
    private HashMap m_templateMap = new HashMap();
    /**
     * Maps a cache key to the property map walked from its current exemplar, so compare() can
     * reuse it instead of walking the exemplar on every put().
     */
    private HashMap m_checkMap = new HashMap();

    private int m_maxCacheSize = 64;
    private int m_maxExemplarSize = 64;

    /**
     * Constructs a TwoTierCache object.
     */
    public TwoTierCache()
    {
        updateSettings();
    }

    /**
     * Reads both limits through ConfigUtils; a value of zero or less is logged and the previous
     * limit is kept. The exemplar limit defaults to the cache limit just chosen, so cacheSize=10
     * with no exemplarCacheSize gives 10 for both.
     */
    private void updateSettings ()
    {
        // Update the cache to recognize the latest settings

        String cacheSize = ConfigUtils.getProperty("cacheSize", "64");
        int value = Integer.parseInt(cacheSize);
        if (value > 0)
        {
            m_maxCacheSize = value;
        }
        else
        {
            log.error("cacheSize is set to 0 or less, it must be greater than 0, using the default value instead");
        }

        cacheSize = Integer.toString(m_maxCacheSize);
        String exemplarCacheSize = ConfigUtils.getProperty("exemplarCacheSize", cacheSize);
        value = Integer.parseInt(exemplarCacheSize);
        if (value > 0)
        {
            m_maxExemplarSize = value;
        }
        else
        {
            log.error("exemplarCacheSize is set to 0 or less, it must be greater than 0, using the default value instead");
        }
    }
    /**
     * Get the size of the local model cache
     *
     * @return The size of the local model cache
     */
    protected synchronized int size()
    {
        return m_modelCache.size();
    }

    /**
     * Given an integer index, retrieve the model bean at that index
     *
     * @param i The integer index
     * @return The IModelBean stored at that location
     */
    protected synchronized IModelBean get (int i)
    {
        IModelBean ret = null;

        CacheElement slot = (CacheElement)m_modelCache.get(i);
        ret = slot.m_model;

        return ret;
    }

    /**
     * Retrieves the model bean associated with the cacheKey
     *
     * @param key The cacheKey
     * @return The retrieved IModelBean
     * @exception CacheConsistencyException if there were any problems with the cache
     */
    public IModelBean get (String key)
    throws CacheConsistencyException
    {
        IModelBean ret = null;

        // Scans from the newest slot backwards, so when several models share a key the most
        // recently put one is taken; the slot is removed, and the model is not cached again until
        // it is put() back.
        synchronized (m_modelCache)
        {
            for (int i=m_modelCache.size()-1; (i >= 0) && (ret == null); i--)
            {
                CacheElement slot = (CacheElement)m_modelCache.get(i);
                String cacheKey = slot.m_key;
                if (key.equals(cacheKey))
                {
                    ret = slot.m_model;
                    m_modelCache.remove(i);
                    log.info("FOUND       '" + key + "' " + ret);
                    break;
                }
            }
        }

        // On a miss in the model list, the exemplar tier serves exemplar.clone() rather than the
        // exemplar object; a key found in neither tier returns null.
        if (ret == null)
        {
            IModelBean exemplar = null;
            synchronized (m_templateModels)
            {
                exemplar = (IModelBean)m_templateMap.get(key);
            }
            if (exemplar == null)
            {
                log.info("NOTFOUND    '" + key + "'");
            }
            else
            {
                ret = (IModelBean)exemplar.clone();
                log.info("CLONED      '" + key + "' " + ret);
            }
        }

        return ret;
    }

    /**
     * Returns the exemplar to compare the model against. An existing exemplar whose last-modified
     * time is at least the model's is reused. An older one makes clear(key) drop that key from
     * both tiers, and a clone of the model becomes the new exemplar: exemplar time 100 against
     * model time 120 replaces it, while 120 against 100 keeps it.
     */
    private IModelBean checkExemplar (String key, IModelBean model)
    {
        CacheElement exemplarSlot = null;
        IModelBean exemplar = null;

        synchronized (m_templateModels)
        {
            exemplar = (IModelBean)m_templateMap.get(key);
        }

        if (exemplar != null)
        {
            try
            {
                long exemplarTime = exemplar.getLastModified();
                long modelTime = model.getLastModified();

                if (exemplarTime >= modelTime)
                {
                    return exemplar;
                }
                else
                {
                    clear(key);
                }
            }
            catch (CacheConsistencyException ex)
            {
                // If clear() fails, the stale entries stay, but a new exemplar is still built
                // below and replaces this key's entry in m_templateMap.
                log.error("Cache contains inconsistent entries");
            }
        }

        // The exemplar is model.clone() rather than the model object, because the model itself
        // goes on into the model list.
        exemplarSlot = new CacheElement(this);
        exemplar = (IModelBean)model.clone();
        exemplarSlot.m_model = exemplar;
        exemplarSlot.m_key = key;

        synchronized(m_templateModels)
        {
            log.info("EXEMPLAR +  '" + exemplarSlot.m_key + "' " + exemplarSlot.m_model);

            m_templateModels.add(exemplarSlot);
            m_templateMap.put(key, exemplar);
            // The oldest exemplars are evicted first, together with their walked properties in
            // m_checkMap; the exemplar limit is enforced only here, when an exemplar is added.
            while (m_templateModels.size() > m_maxExemplarSize)
            {
                exemplarSlot = (CacheElement)m_templateModels.remove(0);
                m_templateMap.remove(exemplarSlot.m_key);
                m_checkMap.remove(exemplarSlot.m_key);
                log.info("EXEMPLAR -  '" + exemplarSlot.m_key +
                    "' " + exemplarSlot.m_model);
            }
        }

        return exemplar;
    }
    /**
     * Returns true only when both maps hold the same property names with equal values. Matched
     * names are removed from copy, so copy is changed by the call. Source {a=1,b=x} against copy
     * {a=1,b=y,c=2} returns false: b is logged as different, and because b and c stay in copy,
     * both are then logged as added.
     */
    private boolean diff (Map source, Map copy)
    {
        Iterator sProps = source.keySet().iterator();
        Iterator cProps = null;
        boolean ret = true;

        while (sProps.hasNext())
        {
            String propName = (String)sProps.next();
            IProperty left = (IProperty)source.get(propName);
            IProperty right = (IProperty)copy.get(propName);

            if (right != null)
            {
                Object lov = left.getValue();
                Object rov = right.getValue();
                Comparable lv = null;
                Comparable rv = null;

                // A missing value counts as the empty string, so two nulls match, while null
                // against 5 differs by class.
                if (lov == null) { lov = ""; }
                if (rov == null) { rov = ""; }
                // List values are compared by toString() text. Values of different classes, such as
                // a null ("") against a number, are different.
                if (lov instanceof IListType) { lv = lov.toString(); }
                else { lv = (Comparable)lov; }
                if (rov instanceof IListType) { rv = rov.toString(); }
                else { rv = (Comparable)rov; }
                // The class test runs first because compareTo across classes, such as a String
                // against an Integer, throws ClassCastException.
                if ((lv.getClass() != rv.getClass()) || (lv.compareTo(rv) != 0))
                {
                    log.info("***DIFF*** =>Model is different for '" +
                        propName + "' exemplar='" + lv.toString() + "' rv='" +
                        rv.toString() + "'");
                    ret = false;
                }
                else
                {
                    copy.remove(propName);
                }
            }
            else
            {
                log.info("***DIFF*** =>Model is different from the exemplar, missing property " + propName);
                ret = false;
            }
        }

        // Whatever is left in copy was not matched by source, and each leftover makes the result
        // false.
        cProps = copy.keySet().iterator();
        while (cProps.hasNext())
        {
            String propName = (String)cProps.next();
            IProperty right = (IProperty)copy.get(propName);
            String val = "null";
            if ((right != null) && (right.getValue() != null))
            {
                val = right.getValue().toString();
            }
            log.info("***DIFF*** =>Model is different from the exemplar, it has an added property " + propName +
                "=" + val);
            ret = false;
        }

        return ret;
    }

    /**
     * Returns false when either walk throws a SelnoliaException, so put() then leaves the model
     * uncached.
     */
    private boolean compare (String key, IModelBean exemplar, IModelBean model)
    {
        BuildModelProps exemplarWalker = new BuildModelProps(this, exemplar);
        BuildModelProps modelWalker = new BuildModelProps(this, model);
        Map exemplarProps = null;
        Map modelProps = null;
        boolean ret = false;

        try
        {
            synchronized (m_templateModels)
            {
                // The stored map is used, and a new one stored, only while this exemplar is still
                // the one mapped to key, since another put() may have replaced it after
                // checkExemplar() returned.
                boolean current = (m_templateMap.get(key) == exemplar);
                if (current)
                {
                    exemplarProps = (Map)m_checkMap.get(key);
                }
                if (exemplarProps == null)
                {
                    exemplarWalker.doWalk();
                    exemplarProps = exemplarWalker.getProps();
                    if (current)
                    {
                        m_checkMap.put(key, exemplarProps);
                    }
                }
            }
            modelWalker.doWalk();
            modelProps = modelWalker.getProps();

            // The exemplar's map goes first because diff() removes matched entries only from its
            // second argument, which leaves the map cached in m_checkMap intact.
            ret = diff(exemplarProps, modelProps);
        }
        catch (SelnoliaException ex)
        {
        }

        return ret;
    }
    /**
     * Place a model into the cache
     *
     * @param model The model to stick in the cache
     * @exception BadCacheElementException if there are any problems with the IModelBean place in the cache
     */
    public void put (IModelBean model)
    throws BadCacheElementException
    {
        // A model that fails the exemplar comparison is left out of the cache without an error;
        // only an unreadable cache key or a duplicate throws.
        IModelBean exemplar = null;
        CacheElement slot = new CacheElement(this);
        String key = null;

        try
        {
            key = model.getCacheKey();
        }
        catch (BadTypeException bte)
        {
            throw new BadCacheElementException("Cache contains a model with a " +
                                               "bad property",
                                               bte);
        }

        exemplar = checkExemplar(key, model);
        if (compare(key, exemplar, model))
        {
            slot.m_model = model;
            slot.m_key = key;
            synchronized (m_modelCache)
            {
                // Duplicates are detected by toString() text, not by key: a model whose text
                // equals that of a stored model counts as already cached.
                String uniqueModelNumber = model.toString();

                for(int i = 0; i < m_modelCache.size(); i++)
                {
                    CacheElement tempSlot = (CacheElement)m_modelCache.get(i);

                    if(tempSlot.m_model.toString().equals
                       (uniqueModelNumber))
                    {
                        log.info("ERROR       You are adding an element to the cache that already exists in the cache removing both");

                        // The stored slot is removed and the exception thrown before the new slot
                        // is added, so neither model remains in the list.
                        m_modelCache.remove(i);
                        throw new BadCacheElementException("You are adding an element to the cache that already exists in the cache, removing both");
                    }
                }

                m_modelCache.add(slot);
                log.info("ADDED       '" + slot.m_key + "' " + slot.m_model);

                // Rereading the settings here lets a changed cacheSize apply on the next put(),
                // and a lower value can evict several slots in one call: a limit of 64 with 70
                // slots removes the six oldest.
                updateSettings(); // Check to see if max has been adjusted at runtime
                while (m_modelCache.size() > m_maxCacheSize)
                {
                    CacheElement tempSlot = (CacheElement)m_modelCache.remove(0);
                    key = tempSlot.m_key;
                    log.info("LRUFLUSH    '" + key + "' " + tempSlot.m_model);
                }
            }
        }
    }

    /**
     * Utility method to retrieve the properties of a TwoTierCache object
     *
     * @return An instance of an IPropertyList with the properties of a TwoTierCache object
     * @see ConfigCache#getStatus
     */
    public synchronized IPropertyList getStatus ()
    {
        IPropertyList ret = super.getStatus();

        ret.set("cache.maxsize", m_maxCacheSize);
        ret.set("cache.exemplarMaxsize", m_maxExemplarSize);

        synchronized (m_modelCache)
        {
            for (int i=0; i<m_modelCache.size(); i++)
            {
                String index = Integer.toString(i);

                CacheElement element = (CacheElement)m_modelCache.get(i);
                String cacheKey = element.m_key;

                // Pads indexes to four digits, so slot 7 is reported as cache[0007].key; 12345
                // keeps all five digits.
                while (index.length() < 4)
                {
                    index = "0" + index;
                }

                ret.set("cache[" + index  + "].key", cacheKey);
            }
        }

        synchronized (m_templateModels)
        {
            for (int i=0; i<m_templateModels.size(); i++)
            {
                String index = Integer.toString(i);

                CacheElement element = (CacheElement)m_templateModels.get(i);
                String cacheKey = element.m_key;

                while (index.length() < 4)
                {
                    index = "0" + index;
                }

                ret.set ("template[" + index  + "].key", cacheKey);
            }
        }

        return ret;
    }
    /**
     * With cacheOnly true, only stored models are dropped; otherwise exemplars and their walked
     * property maps go too, so the next put() for any key builds a new exemplar.
     */
    public synchronized void clear (boolean cacheOnly)
    {
            synchronized (m_modelCache)
            {
                m_modelCache.clear();
            }
            if (!cacheOnly)
            {
                synchronized (m_templateModels)
                {
                    m_templateModels.clear();
                    m_templateMap.clear();
                    m_checkMap.clear();
                }
            }
    }

    /**
     * Matches on each model's _cacheKey string property rather than on the slot key, and removes
     * every match from both tiers.
     */
    public synchronized void clear (String key)
        throws CacheConsistencyException
    {
        log.info("CLEAR       '" + key + "'");
        try {
            synchronized (m_modelCache)
            {
                // Walks backwards so that removing index i does not shift slots still to be
                // visited.
                for (int i = m_modelCache.size() - 1; i >= 0; i--)
                {
                    CacheElement elem = (CacheElement)m_modelCache.get(i);
                    IModelBean element = elem.m_model;
                    // A model whose _cacheKey cannot be read as a string raises BadTypeException,
                    // which is rethrown as CacheConsistencyException; removals already made are
                    // kept.
                    String cacheKey = element.getStringProperty("_cacheKey");

                    if (key.equals(cacheKey))
                    {
                        m_modelCache.remove(i);
                    }
                }
            }

            synchronized (m_templateModels)
            {
                for(int i = m_templateModels.size() - 1; i >= 0; i--)
                {
                    CacheElement elem = (CacheElement)m_templateModels.get(i);
                    IModelBean element = elem.m_model;
                    String cacheKey = element.getStringProperty("_cacheKey");

                    if(key.equals(cacheKey))
                    {
                        m_templateModels.remove(i);
                        m_templateMap.remove(key);
                        m_checkMap.remove(key);
                    }
                }
            }
        }
        catch (BadTypeException bte)
        {
            throw new CacheConsistencyException("Cache contains a model with a " +
                                                "bad property",
                                                bte);
        }
    }
}
