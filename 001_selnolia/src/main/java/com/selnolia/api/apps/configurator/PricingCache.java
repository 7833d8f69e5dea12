/*
 * Holds the price items of one model, keyed by each item's path in insertion order, along with the
 * partner, partner type, currency and stored configuration id they were retrieved for. Lookups go
 * by path or by SKU.
 */
package com.selnolia.api.apps.configurator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Concrete implementation of IPricingCache: the price items of one model by item path.
 */
public class PricingCache implements IPricingCache, Serializable {

    /**
     * A LinkedHashMap keeps items in the order they were first put. Putting a second item with an
     * existing path replaces the value but keeps the original position. Serializing the cache also
     * serializes each stored item, which PriceItem supports.
     */
    private LinkedHashMap m_items = new LinkedHashMap();
    private String m_modelName;
    private long m_lastModified = 0L;
    private Long m_partner;
    private String m_partnerType;
    private String m_currency;
    /**
     * -1 marks prices that were not overridden from a stored configuration.
     */
    private long m_uniqueId = -1L;

    public PricingCache() {
    }

    public void put(IPriceItem item) {
        m_items.put(item.getPath(), item);
    }

    public IPriceItem get(String path) {
        return (IPriceItem) m_items.get(path);
    }

    /**
     * Scans every item. A null SKU matches nothing, and an empty result returns null rather than
     * an empty list, so callers must null-check.
     */
    public ArrayList getSkuItems(String sku) {
        ArrayList ret = new ArrayList();
        Iterator i = m_items.values().iterator();
        while (i.hasNext()) {
            IPriceItem item = (IPriceItem) i.next();
            if (sku != null && sku.equals(item.getSKU())) {
                ret.add(item);
            }
        }
        return ret.size() == 0 ? null : ret;
    }

    public ArrayList items() {
        // Returns a fresh list, so changing it does not alter the cache.
        return new ArrayList(m_items.values());
    }

    /**
     * The distinct SKUs priced, in the order they were added.
     */
    public String[] getSKUs() {
        // Items without a SKU are skipped. For example, items with SKUs X, Y, X and null give
        // ["X", "Y"].
        ArrayList skus = new ArrayList();
        Iterator i = m_items.values().iterator();
        while (i.hasNext()) {
            String sku = ((IPriceItem) i.next()).getSKU();
            if (sku != null && !skus.contains(sku)) {
                skus.add(sku);
            }
        }
        return (String[]) skus.toArray(new String[skus.size()]);
    }

    public int size() {
        return m_items.size();
    }

    public String getModelName() {
        return m_modelName;
    }

    public void setModelName(String modelName) {
        m_modelName = modelName;
    }

    public long getLastModified() {
        return m_lastModified;
    }

    public void setLastModified(long lastModified) {
        m_lastModified = lastModified;
    }

    public Long getPartner() {
        return m_partner;
    }

    public void setPartner(Long partner) {
        m_partner = partner;
    }

    public String getPartnerType() {
        return m_partnerType;
    }

    public void setPartnerType(String partnerType) {
        m_partnerType = partnerType;
    }

    public String getCurrency() {
        return m_currency;
    }

    /**
     * Sets the value read back by getCurrency.
     */
    public void setCurrencylName(String currency) {
        m_currency = currency;
    }

    public long getUniqueId() {
        return m_uniqueId;
    }

    public void setUniqueId(long id) {
        m_uniqueId = id;
    }
}
