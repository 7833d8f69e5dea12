/*
 * Supplies a fixed user context: session id DefaultCRON, user key 1 and the JVM's default locale
 * for every caller. The only real state is a property map wrapped by Collections.synchronizedMap,
 * so single put and get calls from several threads stay consistent. Every method logs a stub
 * notice at debug level.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.UserContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Default implementation of the UserContext.  This is just a series of stub methods until
 * things get done right.  They return what we want/hope to make things work for now.
 */

public class DefaultUserContext implements UserContext
{

    /** 
     * Logger
     */
    private static final Logger LOGGER =
                      LogManager.getLogger(DefaultUserContext.class);

    /**
     * Iterating its key set is not covered by the wrapper and needs a synchronized block on
     * m_propertyMap.
     */
    private Map m_propertyMap = Collections.synchronizedMap(new HashMap());

    public DefaultUserContext()
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("DefaultUserContext: Use of STUB IMPLEMENTATION.");
        }
    }

    public String getSessionId()
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getSessionId: Use of STUB IMPLEMENTATION. " +
                "Returning \"DefaultCRON\".");
        }
        return "DefaultCRON";
    }

    public Long getUserKey()
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getUserKey: Use of STUB IMPLEMENTATION. Returning 1.");
        }
        // A new Long on each call, so compare keys with equals rather than ==.
        return new Long(1);
    }

    public Locale getLocale()
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getLocale: Use of STUB IMPLEMENTATION. " +
                "Returning default.");
        }
        // Read on each call, so a later Locale.setDefault changes what is returned.
        return Locale.getDefault();
    }

    public Object putProperty(String name, Object value)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("putProperty: Use of STUB IMPLEMENTATION.");
        }
        // Returns the value previously stored under name, or null if there was none.
        return m_propertyMap.put(name, value);
    }

    public Object getProperty(String name)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getProperty: Use of STUB IMPLEMENTATION.");
        }
        return m_propertyMap.get(name);
    }

    Collection getPropertyNames()
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getPropertyNames: Use of STUB IMPLEMENTATION.");
        }
        // A live view backed by the map, not a copy; later puts show up in it.
        return m_propertyMap.keySet();
    }

}
