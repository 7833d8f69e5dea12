package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.BadCacheElementException;
import com.selnolia.api.apps.configurator.IConfigCache;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.apps.configurator.model.ConfigProperties;
import com.selnolia.apps.configurator.util.ConfigUtils;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**  LRU cache of pooled models, keyed by cache key.
 *
 *   Adjust the cache parameters using the config property file.
 *   cacheSize=a number  (defaults to 64)
 *   maxPoolSize=a number (defaults to 2)
 *
 */

//============================================================================

public class PoolableCache implements IConfigCache
{

    private static final Logger log =
        LogManager.getLogger(PoolableCache.class);

    /**
     * Ordered by recency. Index 0 is the least recently used entry and the end is the most recent;
     * eviction takes from the front.
     */
    private ArrayList m_modelCache = new ArrayList();

    private int m_maxCacheSize = 64;
    private int m_maxPooledElements = 2;

    //==========================================================================

    public PoolableCache()
    {
         updateSettings();
    }

    // re-read the cache settings from the config properties

    private void updateSettings()
    {

        // Runs on construction and on every put, so property changes apply at the next put. A
        // non-numeric value throws NumberFormatException. A value of zero or less keeps the
        // current setting, which after an earlier valid value is not the default.
        String cacheSizeStr = ConfigUtils.getProperty("cacheSize","64");
        String poolSizeStr = ConfigUtils.getProperty("maxPoolSize","2");
        int cacheSize = Integer.parseInt(cacheSizeStr);
        int maxPooledElements = Integer.parseInt(poolSizeStr);

        if (cacheSize > 0)
        {
            m_maxCacheSize = cacheSize;
        }
        else log.error("cacheSize is set to 0 or less, it must be greater than 0, using the default value instead");

       if (maxPooledElements > 0)
       {
            m_maxPooledElements = maxPooledElements;
       }
       else log.error("maxPoolSize  is set to 0 or less, it must be greater than 0, using the default value instead");
    }

    protected synchronized  int size()
    {
        return m_modelCache.size();
    }


    /**
     * No bounds check: idx must be within 0 to size()-1.
     */
    protected synchronized IModelBean get(int idx)
    {

        CacheProxy entry = (CacheProxy)m_modelCache.get(idx);
        return entry.getModel();

    }

    /**
     * Searches from the end, where recently used keys sit, and a hit moves its entry to the end. A
     * null key throws.
     */
    @Override
    public synchronized IModelBean get(String key)
    {
        IModelBean ret = null;

        // search from the end

        for (int i = m_modelCache.size()-1; i >= 0 && ret == null; i--)
        {
            CacheProxy entry = (CacheProxy) m_modelCache.get(i);
            String cacheKey = entry.getKey();

            if (key.equals(cacheKey))
            {
                // LRU --- put the element its key matches to the
                // end of the cache list, thus making it be at the
                // end of the line for deletion.
                m_modelCache.remove(i);
                m_modelCache.add(entry);
                ret = entry.getModel();


            }
        }

        if (ret == null) log.info("NOTFOUND    '"+key+"'");

        return ret;
    }
   /**
    *  Returns the model to the pool of its entry, or adds a new entry,
    *  moving the entry to the end of the list; least recently used
    *  entries beyond the maximum cache size are flushed.
    *
    */

    @Override
    public synchronized void put(IModelBean model)
    throws BadCacheElementException
    {
        CacheProxy ret = null;

        boolean found = false;

        updateSettings();

        try
        {
            String key = model.getCacheKey();


            // search from the end
            int i = 0;
            for (i = m_modelCache.size()-1; i>= 0 && !found; i--)
            {
                CacheProxy entry = (CacheProxy) m_modelCache.get(i);
                String cacheKey = entry.getKey();

                if (key.equals(cacheKey))
                {

                   // LRU, put the element with the found key to the end
                   // of the line so that it matches the instantly added
                   // element and thus it has the same peril to being
                   // elected for LRU gc.
                   m_modelCache.remove(i);
                   m_modelCache.add(entry);
                   // The model goes back into the pool of the existing entry rather than creating
                   // a second entry.
                   entry.returnModel(model);
                   found = true;
                }

            }

            if (!found)
            {
                log.info("ADDING      '"+key+"'");
                // This class passes maxPoolSize only when it creates an entry, so a later change
                // reaches new entries only.
                m_modelCache.add(new CacheProxy(key,model,m_maxPooledElements));
            }

            // The entry just touched sits at the end and the maximum is at least 1, so it is never
            // evicted here. Lowering cacheSize can evict several entries at once: with 66 entries
            // and a maximum of 64, indexes 1 and 0 go.
            if (m_modelCache.size() > m_maxCacheSize)
            {

               CacheProxy entry = null;
               // remove every element beyond the maximum size

               int amountToRemove = m_modelCache.size() - m_maxCacheSize;

               // remove from the top
               for (i = amountToRemove - 1; i >= 0; i--)
               {
                   // Removing from the highest of these indexes down keeps the lower ones in
                   // place.
                   entry = (CacheProxy)m_modelCache.get(i);
                   // release the entry's references
                   entry.clear();
                   log.info("LRUFLUSH    '"+entry.getKey()+"'");
                   m_modelCache.remove(i);
               }


            }

        }
        catch (BadTypeException bte)
        {
            throw new BadCacheElementException("Cache contains a model with a bad property",bte);
        }
        catch (Exception e)
        {
            // Any other failure is wrapped, including a NumberFormatException from updateSettings.
            throw new BadCacheElementException("Cannot add element to the cache",e);

        }


    }


    /**
     * The flag does not change the outcome: every entry is dropped.
     */
    @Override
    public synchronized void clear(boolean cacheOnly)
    {
        m_modelCache.clear();
    }

    @Override
    public synchronized  void clear(String key )
    {
        // Walks backwards so removing a match does not shift entries not yet visited. Every entry
        // with the key is removed.
        for (int i = m_modelCache.size() -1; i>= 0; i--)
        {
            CacheProxy entry= (CacheProxy) m_modelCache.get(i);
            String cacheKey = entry.getKey();
        
            if (key.equals(cacheKey))
            {
                m_modelCache.remove(i);
            }
        }

    }

   /*========================================================================
      Used for assessing status of the cache.
    ========================================================================*/


    @Override
    public synchronized IPropertyList getStatus()
    {
        ConfigProperties ret = new ConfigProperties();
        long cacheSize = 0;

        ret.set("cache.count",size());
        ret.set("cache.maxsize", m_maxCacheSize);
        ret.set("cache.defaultPoolSize", m_maxPooledElements);

        for (int i= 0; i < size(); i++)
        {
            // Padding to four digits (7 becomes "0007") keeps the keys in index order when sorted
            // as text, up to 9999 entries.
            String index= Integer.toString(i);
            while (index.length() < 4) index = "0"+index;

            try
            {
                CacheProxy p = (CacheProxy) m_modelCache.get(i);
                ret.set("cache["+index+"].modified",Long.toString(p.getLastModified()));
                ret.set("cache["+index+"].size",Long.toString(p.getSize()));
                ret.set("cache["+index+"].key",p.getKey());
                ret.set("cache["+index+"].maxItems",p.getMaxItems());
                ret.set("cache["+index+"].numItems",p.getNumItems());
                ret.set("cache["+index+"].peak",p.getPeakItems());
                ret.set("cache["+index+"].balance",p.getBalance());
                ret.set("cache["+index+"].exceeded",p.getExceeded());
                ret.set("cache["+index+"].status","good entry");

                // Only entries read without error add to the total. An entry failing with
                // BadTypeException is reported as invalid instead.
                cacheSize += p.getSize();
            } catch (BadTypeException bte) {
                    ret.set("cache["+index+"].status","invalid entry"+bte.toString());
            }
        }
        ret.set("cache.cachesize",Long.toString(cacheSize));
        return ret;
    }

}
