/*
 * Receives search events on behalf of an IndexedProductListBuilder and writes each one to the log
 * at info level, with the event type and the builder's class name; the index set name is not
 * logged.
 */
package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.appservices.search.SearchEventListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listens to search configuration reloads for an IndexedProductListBuilder.
 */
public class EventListener implements SearchEventListener
{
    private static final Logger log = LogManager.getLogger(EventListener.class);

    private final IndexedProductListBuilder m_builder;

    public EventListener(IndexedProductListBuilder builder)
    {
        m_builder = builder;
    }

    public void handleSearchEvent(int eventType, String indexSetName)
    {
        log.info("search configuration event " + eventType + " for " + m_builder.getClass().getName());
    }
}
