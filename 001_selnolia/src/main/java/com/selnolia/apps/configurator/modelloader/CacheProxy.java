package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An entry of the PoolableCache: the exemplar model of one key and a pool of copies of it. A
 * model is handed out to one user at a time: from the pool, or as a new copy of the exemplar
 * when the pool is empty. Models handed back go into the pool while it has room, unless older
 * than the exemplar; a newer model
 * handed back replaces the exemplar and empties the pool.
 */
public class CacheProxy {

    private static final Logger log = LogManager.getLogger(CacheProxy.class);

    private String m_key;
    private IModelBean m_exemplar;
    private ArrayList m_pool = new ArrayList();
    private int m_maxItems;
    private int m_balance = 0;
    private int m_peak = 0;
    private int m_exceeded = 0;

    public CacheProxy(String key, IModelBean model, int maxItems) {
        m_key = key;
        m_exemplar = model;
        m_maxItems = maxItems;
    }

    public String getKey() {
        return m_key;
    }

    public synchronized IModelBean getModel() {
        if (m_exemplar == null) {
            return null;
        }
        IModelBean ret = null;
        if (m_pool.size() > 0) {
            ret = (IModelBean) m_pool.remove(m_pool.size() - 1);
        } else {
            // a copy holds copies of the exemplar's properties, cache key and time included
            ret = (IModelBean) m_exemplar.clone();
        }
        m_balance++;
        if (m_balance > m_peak) {
            m_peak = m_balance;
        }
        return ret;
    }

    public synchronized void returnModel(IModelBean model) {
        if (model == null) {
            return;
        }
        if (m_exemplar == null || model.getLastModified() > m_exemplar.getLastModified()) {
            m_exemplar = (IModelBean) model.clone();
            m_pool.clear();
        }
        if (m_balance > 0) {
            m_balance--;
        }
        if (model.getLastModified() < m_exemplar.getLastModified()) {
            return;
        }
        if (m_pool.size() < m_maxItems) {
            m_pool.add(model);
        } else {
            m_exceeded++;
        }
    }

    public synchronized void clear() {
        m_pool.clear();
        m_exemplar = null;
    }

    public long getLastModified() throws BadTypeException {
        return m_exemplar == null ? 0L : m_exemplar.getLastModified();
    }

    public long getSize() {
        return m_exemplar == null ? 0L : m_exemplar.getFileSize();
    }

    public int getMaxItems() {
        return m_maxItems;
    }

    public synchronized int getNumItems() {
        return m_pool.size();
    }

    public int getPeakItems() {
        return m_peak;
    }

    /**
     * Models handed out and not yet handed back.
     */
    public int getBalance() {
        return m_balance;
    }

    /**
     * Models handed back while the pool was full (dropped).
     */
    public int getExceeded() {
        return m_exceeded;
    }
}
