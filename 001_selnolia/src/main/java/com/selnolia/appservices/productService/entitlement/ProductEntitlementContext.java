/*
 * Mutable holder of one partner's entitlement question. It keeps the partner, the storefronts that
 * count, whether to filter by them, the date checked and the entitlement items the engine finds,
 * plus free-form attributes by name. Setters store values as given, except that setStoreFrontKey
 * appends to a list.
 */
package com.selnolia.appservices.productService.entitlement;

import com.selnolia.api.appservices.productService.entitlement.IProductEntitlementContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The product entitlement question of one partner: made by ProductEntitlementHelper and carried
 * through the entitlement engine, which stores the entitlement items it finds on it.
 */
public class ProductEntitlementContext implements IProductEntitlementContext
{
    private Long m_partnerKey = null;
    private List m_storeFrontKeys = new ArrayList();
    private boolean m_filterByStoreFront = false;
    /**
     * Defaults to the construction time, so a context reused later still checks that earlier
     * moment unless setCheckDate is called.
     */
    private Timestamp m_checkDate = new Timestamp(System.currentTimeMillis());
    /**
     * Stays null until setEntitlementItems is called, so readers get null rather than an empty
     * map.
     */
    private Map m_entitlementItems = null;
    private final Map m_attributes = new HashMap();

    public Long getPartnerKey()
    {
        return m_partnerKey;
    }

    public void setPartnerKey(Long partnerKey)
    {
        m_partnerKey = partnerKey;
    }

    /**
     * Returns the live list, so changes the caller makes alter the context.
     */
    public List getStoreFrontKey()
    {
        return m_storeFrontKeys;
    }

    /** Adds a storefront whose entitlements count. */
    public void setStoreFrontKey(Long storeFrontKey)
    {
        // Ignores null and repeated keys: adding 10 twice keeps one 10. Nothing here removes a
        // storefront once it is added.
        if (storeFrontKey != null && !m_storeFrontKeys.contains(storeFrontKey))
        {
            m_storeFrontKeys.add(storeFrontKey);
        }
    }

    public boolean isFilterByStoreFront()
    {
        return m_filterByStoreFront;
    }

    public void setFilterByStoreFront(boolean filter)
    {
        m_filterByStoreFront = filter;
    }

    public Timestamp getCheckDate()
    {
        return m_checkDate;
    }

    public void setCheckDate(Timestamp checkDate)
    {
        m_checkDate = checkDate;
    }

    public Map getEntitlementItems()
    {
        return m_entitlementItems;
    }

    public void setEntitlementItems(Map entitlementItems)
    {
        m_entitlementItems = entitlementItems;
    }

    public Object getAttribute(String name)
    {
        return m_attributes.get(name);
    }

    public void setAttribute(String name, Object value)
    {
        // The HashMap accepts a null name and null values, so getAttribute returns null both for a
        // name never set and for one set to null.
        m_attributes.put(name, value);
    }
}
