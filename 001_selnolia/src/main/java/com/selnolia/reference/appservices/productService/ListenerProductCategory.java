package com.selnolia.reference.appservices.productService;

import com.selnolia.api.appservices.productService.ProductInformationManager;
import com.selnolia.api.appservices.search.SearchEventListener;

/**
 * Drops the categories read from the index when another index becomes active, so they are read again from it.
 */
public class ListenerProductCategory implements SearchEventListener
{
    private final Object m_source;

    /**
     * @param source the object the listener was made for, or null
     */
    public ListenerProductCategory(Object source)
    {
        m_source = source;
    }

    public void handleSearchEvent(int eventType, String indexSetName)
    {
        if (eventType == SEARCH_EVENT_TYPE_ACTIVE_INDEX_CHANGED)
        {
            ProductInformationManager.freeProductCategoryCache();
        }
    }
}
