/*
 * Listens to search events and passes only active-index changes to the entitlement engine; every
 * other event type is ignored.
 */
package com.selnolia.appservices.productService.entitlement;

import com.selnolia.api.appservices.search.SearchEventListener;

/**
 * Refreshes the product entitlement cache when another catalog index becomes active.
 */
public class ListenerProductEntitlement implements SearchEventListener
{
    private final ProductEntitlementEngine m_engine;

    public ListenerProductEntitlement(ProductEntitlementEngine engine)
    {
        m_engine = engine;
    }

    public void handleSearchEvent(int eventType, String indexSetName)
    {
        // indexSetName is not checked, so a change of any active index triggers the refresh.
        if (eventType == SEARCH_EVENT_TYPE_ACTIVE_INDEX_CHANGED)
        {
            m_engine.refreshProductEntitlement(false);
        }
    }
}
