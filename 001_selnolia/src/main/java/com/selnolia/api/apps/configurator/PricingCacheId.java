/*
 * Builds the lookup key for a pricing cache entry once, in the constructor, by joining the model
 * with each part that is set, separated by colons. A part counts as set when the partner, partner
 * type or currency is non-null, or when the id is zero or more. For example, model "M", partner
 * 42, no type, currency "USD" and id -1 give "M:42:USD".
 */
package com.selnolia.api.apps.configurator;

import com.selnolia.api.caching.ISelnoliaCacheId;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PricingCacheId implements ISelnoliaCacheId, Serializable {
    private static final Logger log = LogManager.getLogger(PricingCacheId.class);
    private String m_model;
    private Long m_partner = null;
    private String m_partnerType = null;
    private String m_currency = null;
    /**
     * -1 is the default, and any negative id is left out of the key.
     */
    private long m_id = -1;
    private String m_key = null;

    /**
     * The model must be non-null, because new StringBuffer(null) throws.
     */
    private void init() {
        StringBuffer buf = new StringBuffer(m_model);

        if(m_partner != null) {
            buf.append(":").append(m_partner);
        }

        if(m_partnerType != null) {
            buf.append(":").append(m_partnerType);
        }

        if(m_currency != null) {
            buf.append(":").append(m_currency);
        }
    
        if(m_id >= 0) {
            buf.append(":").append(m_id);
        }
        m_key = buf.toString();
    }

    /**
     * The key is computed here, and the class has no setters, so the key always matches the
     * fields.
     */
    public PricingCacheId(
            String model,
            Long partner, String partnerType, String currency,
            long id
            ) {
        m_model = model;
        m_partner = partner;
        m_partnerType = partnerType;
        m_currency = currency;
        m_id = id;

        init();
    }

    @Override
    public Object getLookupKey() {
        return m_key;
    }

    public String getModel() {
        return m_model;
    }


    public Long getPartner() {
        return m_partner;
    }
    public String getPartnerType() {
        return m_partnerType;
    }
    public String getCurrency() {
        return m_currency;
    }

    public long getUniqueId() {
        return m_id;
    }
}
