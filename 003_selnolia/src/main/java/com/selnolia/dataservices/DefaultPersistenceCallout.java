/*
 * Implements the persistence callout as a pass-through: doPrePersist returns true for any bean,
 * and doPreRestore and doPreUpdate hand back the query they were given unchanged.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.SPIPersistenceCallout;
import com.selnolia.api.dataservices.UserContext;

import java.util.List;

public class DefaultPersistenceCallout implements SPIPersistenceCallout
{

    public boolean doPrePersist (IData bean, UserContext userContext,
                                 DataContext dataContext) throws Exception
    {

        // No argument is examined; beans, contexts, operation type and field list are ignored by
        // every method.
        return true;
    }

    public IDsQuery doPreRestore (IData bean, IDsQuery query,
                                  UserContext userContext,
                                  DataContext dataContext) throws Exception
    {

        return query;
    }

    public IDsQuery doPreUpdate (IData bean, IDsQuery query, int opType,
                                 List fieldsList, UserContext userContext,
                                 DataContext dataContext) throws Exception
    {

        return query;
    }

}
