/*
 * Synchronized wrapper over a caller-supplied Map, keyed by each id's getLookupKey(). A read that
 * misses on a restorable id calls restore() and caches any non-null result. The String and Long
 * attribute helpers wrap their keys in StringCacheId or LongCacheId and delegate to the same three
 * object methods.
 */
package com.selnolia.caching;

import com.selnolia.api.caching.ISelnoliaCache;
import com.selnolia.api.caching.ISelnoliaCacheId;
import com.selnolia.api.caching.ISelnoliaRestorableCacheId;
import com.selnolia.api.caching.LongCacheId;
import com.selnolia.api.caching.StringCacheId;

import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelnoliaCache
    implements ISelnoliaCache
{
    static private final Logger log = LogManager.getLogger(SelnoliaCache.class);

    /**
     * The map this wrapper serves (CacheFactory passes each scope's own map).
     */
    private Map m_map = null;

    public SelnoliaCache(Map map)
    {
		m_map = map;
    }

    /**
     * restore() runs while the lock is held, so other cache calls wait for it. A failed or null
     * restore is not stored, so the next miss tries again. A stored null value cannot be told
     * apart from a miss.
     */
    public synchronized Object getObject(ISelnoliaCacheId id)
    {
		Object ret = m_map.get(id.getLookupKey());

		if (ret == null)
		{
	    	if (id instanceof ISelnoliaRestorableCacheId)
			{
            	ISelnoliaRestorableCacheId rid = (ISelnoliaRestorableCacheId)id;
				try
				{
		    		ret = rid.restore();
				}
				catch(Exception ex)
				{
		    		log.error("Failure restoring the object " + id.getLookupKey(), ex);
				}
				if(ret != null)
					m_map.put(id.getLookupKey(), ret);
        	}
		}

		return(ret);
    }

	/**
	 * Returns a copy of the key set, so callers can iterate it without holding the lock while
	 * other threads change the map.
	 */
	public synchronized ArrayList keys()
	{
		ArrayList ret = new ArrayList(m_map.keySet());
		return(ret);
	}

    public synchronized void setObject(ISelnoliaCacheId id, Object obj)
    {
		m_map.put(id.getLookupKey(), obj);
    }

    public synchronized Object removeObject(ISelnoliaCacheId id)
    {
		Object ret = m_map.remove(id.getLookupKey());
		return(ret);
    }

	/**
	 * The attribute helpers take no lock themselves; they rely on the synchronized object methods
	 * they call.
	 */
	public Object getAttribute(String id)
	{
		return(getObject(new StringCacheId(id)));
	}

	public void setAttribute(String id, Object o)
	{
		setObject(new StringCacheId(id), o);
	}

	public Object removeAttribute(String id)
	{
		return(removeObject(new StringCacheId(id)));
	}

	public Object getAttribute(Long id)
	{
		return(getObject(new LongCacheId(id)));
	}

	public void setAttribute(Long id, Object o)
	{
		setObject(new LongCacheId(id), o);
	}

	public Object removeAttribute(Long id)
	{
		return(removeObject(new LongCacheId(id)));
	}
}
