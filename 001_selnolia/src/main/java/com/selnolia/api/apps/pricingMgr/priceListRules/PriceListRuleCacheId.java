package com.selnolia.api.apps.pricingMgr.priceListRules;

import com.selnolia.api.caching.ISelnoliaCacheId;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A small class which implements the ISelnoliaCacheId interface and
 * serves as the keys for each entry in a PriceListRuleCache.
 */
public class PriceListRuleCacheId implements ISelnoliaCacheId, Serializable {
    private static final Logger LOG = LogManager.getLogger(PriceListRuleCacheId.class);

    private String m_id = null;
    private String m_key = null;

    /**
     * The key is ":" followed by the decimal text of the id, e.g. 42 gives ":42".
     */
    private void init() {
        StringBuffer buf = new StringBuffer();
        if (null != m_id) {
            buf.append(":").append(m_id);
        }
        m_key = buf.toString();
    }

    /**
     * @param id the System ID for the PriceList represented by the
     * PriceListRuleCache entries keyed by this key.
     */
    public PriceListRuleCacheId(Long id) {
        // id must be non-null or toString throws NullPointerException, so the null branch in
        // init() is never taken for this class.
        m_id = id.toString();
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
     * @return the System ID of the PriceList represented by this key.
     */
    public String getUniqueId() {
        return m_id;
    }
}
