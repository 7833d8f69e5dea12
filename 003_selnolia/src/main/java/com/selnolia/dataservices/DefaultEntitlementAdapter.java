/*
 * Stands in as an EntitlementAdapter that grants nothing: each method logs a warning on every
 * call, the user lookups return null, every permission check returns false, and the predictive
 * access-control query is null. Callers get no user key or login from it, and every bean is
 * reported as neither readable, writable, insertable nor deletable.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Default implementation of the EntitlementAdapter.  This is just a series of stub methods until
 * things get done right.  They return what we want/hope to make things work for now.
 */

public class DefaultEntitlementAdapter implements EntitlementAdapter
{
    /** Logger */
    private static final Logger LOGGER = LogManager.getLogger(DefaultEntitlementAdapter.class);

    public Long getLoggedInUserKey ()
    {
        LOGGER.warn("getLoggedInUserKey: Use of STUB IMPLEMENTATION. Returning null.");
        return null;
    }

    public String getUserLogin()
    {
        LOGGER.warn("getUserLogin: Use of STUB IMPLEMENTATION. Returning null.");
        return null;
    }

    public boolean isDeletable(IData obj)
    {
        LOGGER.warn("isDeletable: Use of STUB IMPLEMENTATION. Returning false.");
        return false;
    }

    /**
     * False here means no class is reported as entitlement-managed, whatever is passed.
     */
    public boolean isEntitlementManaged(Class aClass)
    {
        LOGGER.warn("isEntitlementManaged: Use of STUB IMPLEMENTATION. Returning false.");
        return false;
    }

    public boolean isInsertable(IData obj)
    {
        LOGGER.warn("isInsertable: Use of STUB IMPLEMENTATION. Returning false.");
        return false;
    }

    public boolean isReadable(IData obj)
    {
        LOGGER.warn("isReadable: Use of STUB IMPLEMENTATION. Returning false.");
        return false;
    }

    public boolean isWritable(IData obj)
    {
        LOGGER.warn("isWritable: Use of STUB IMPLEMENTATION. Returning false.");
        return false;
    }

    public boolean canDoPredictiveAccessControl(Class beanClass)
    {
        LOGGER.warn("canDoPredictiveAccessControl: Use of STUB IMPLEMENTATION. Returning false.");
        return false;
    }

    /**
     * Returns null rather than the query it was given, so the incoming query is not passed back.
     */
    public IDsQuery computePredictiveAccessControlQuery(IDsQuery query, Class beanClass)
    {
        LOGGER.warn("computePredictiveAccessControlQuery: Use of STUB IMPLEMENTATION. Returning null.");
        return null;
    }
}
