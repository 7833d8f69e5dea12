package com.selnolia.api.apps.configurator;

import java.util.ArrayList;

/**
 * The prices of one model's items for a partner, partner type and currency, kept in the
 * "configPricingCache" cache (see PricingCacheFactory).
 */
public interface IPricingCache {

    /**
     * Adds the item, replacing one with the same path.
     */
    void put(IPriceItem item);

    /**
     * The item of that path, or null.
     */
    IPriceItem get(String path);

    /**
     * The items of that SKU, or null when there is none.
     */
    ArrayList getSkuItems(String sku);

    ArrayList items();

    String[] getSKUs();

    int size();

    String getModelName();

    void setModelName(String modelName);

    long getLastModified();

    void setLastModified(long lastModified);

    Long getPartner();

    void setPartner(Long partner);

    String getPartnerType();

    void setPartnerType(String partnerType);

    String getCurrency();

    void setCurrencylName(String currency);

    /**
     * The stored configuration the prices were overridden from, or -1.
     */
    long getUniqueId();

    void setUniqueId(long id);
}
