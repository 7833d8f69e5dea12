package com.selnolia.api.apps.pricingMgr.priceListRules;

import com.selnolia.api.caching.ISelnoliaCacheId;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A small class which implements the ISelnoliaCacheId interface and
 * serves as the keys for each entry in a ListCache.
 */
public class ListCacheId implements ISelnoliaCacheId, Serializable {
    private static final Logger LOG = LogManager.getLogger(ListCacheId.class);

    private String m_id = null;
    private String m_key = null;

    /**
     * The key is ":" followed by the id, e.g. "PL1" gives ":PL1". A null id produces no prefix and
     * no id text.
     */
    private void init() {
        StringBuffer buf = new StringBuffer();
        if (null != m_id) {
            buf.append(":").append(m_id);
        }
        m_key = buf.toString();
    }

    /**
     * @param id the System ID for the List represented by the
     * ListCache entries keyed by this key.
     */
    public ListCacheId(String id) {
        // The key is computed once here, and m_id is never reassigned, so the lookup key stays
        // consistent with getUniqueId().
        m_id = id;
        init();
    }

    /**
     * @return the lookup key, the id prefixed with ":".
     */
    @Override
    public Object getLookupKey() {
        return m_key;
    }

    /**
     * @return the System ID of the List represented by this key.
     */
    public String getUniqueId() {
        return m_id;
    }
}
