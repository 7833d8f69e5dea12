package com.selnolia.api.appservices.uiComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes bread crumbs by type. Each page registers a crumb of each type it uses; getInstance asks
 * the crumb of the type for a new one.
 */
public class BreadCrumbs
{
    private static final Map s_factories = new HashMap();

    public static void registerFactory(IBreadCrumb factory)
    {
        synchronized (s_factories)
        {
            s_factories.put(factory.getType(), factory);
        }
    }

    /**
     * @param value what the crumb carries back to its page
     * @param url the URL of the page, or null when the page's action string is set later
     * @param name the label shown
     */
    public static IBreadCrumb getInstance(String type, String value, String url, String name)
    {
        IBreadCrumb factory;
        synchronized (s_factories)
        {
            factory = (IBreadCrumb) s_factories.get(type);
        }
        if (factory == null)
        {
            throw new IllegalArgumentException("No bread crumb of type " + type + " is registered");
        }
        return factory.newBreadCrumb(value, url, name);
    }
}
