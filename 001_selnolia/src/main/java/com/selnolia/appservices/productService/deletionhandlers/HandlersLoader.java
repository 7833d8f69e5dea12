/*
 * Parses the deletion-handler preference into a map from application name to handler class name,
 * kept in preference order. Until loadHandlers runs, getHandlersTable returns an empty map. Each
 * load builds a whole new map and then replaces the old one.
 */
package com.selnolia.appservices.productService.deletionhandlers;

import com.selnolia.api.preferences.LegacyPreferences;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads which applications check product deletions: preference
 * ProductMgr.ProductDeletionHandlers lists "application=handler class" entries separated by ", ".
 */
public class HandlersLoader
{
    private static final Logger log = LogManager.getLogger(HandlersLoader.class);

    public static final String HANDLERS_PREFERENCE = "ProductMgr.ProductDeletionHandlers";

    private final ProductDeletionHandlersManager m_manager;
    /**
     * Replaced, never edited, by each load, so a map a caller already holds does not change after
     * it is handed out.
     */
    private Map m_handlers = new LinkedHashMap();

    public HandlersLoader(ProductDeletionHandlersManager manager)
    {
        m_manager = manager;
    }

    public void loadHandlers()
    {
        Map handlers = new LinkedHashMap();
        Enumeration e = LegacyPreferences.getEnumeration(HANDLERS_PREFERENCE);
        while (e != null && e.hasMoreElements())
        {
            String entry = ((String) e.nextElement()).trim();
            int eq = entry.indexOf('=');
            // Rejects an entry with no '=' (eq is -1), with '=' first (no application) or with '='
            // last (no class). For example, "app=" and "=cls" are logged and skipped.
            if (eq <= 0 || eq == entry.length() - 1)
            {
                log.warn("deletion handler entry without application or class ignored: " + entry);
                continue;
            }
            // A repeated application name keeps its first position in the LinkedHashMap but takes
            // the later class name.
            handlers.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
        }
        log.debug(handlers.size() + " product deletion handlers for " + m_manager.getClass().getName());
        m_handlers = handlers;
    }

    /** Application name to handler class name. */
    public Map getHandlersTable()
    {
        return m_handlers;
    }
}
