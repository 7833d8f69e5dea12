/*
 * A DataService that does no data access: init hands the connection info and read-only flag to the
 * parent, while restore and persist neither read nor write anything and only log, at debug level,
 * the context's type with a NO-OP marker.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalDataService extends DataService
      implements DataInterface
{
    private static final Logger log =
            LogManager.getLogger(LocalDataService.class);

    public LocalDataService ()
    {
        super();
    }

    ////////////////////////////////////////////////////////////////////////////
    // METHODS IMPLEMENTING DataInterface
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes the DataSource.
     */
    @Override
    public void init(DataSourceInfo connectInfo, boolean readOnly)
        throws DataServicesException
    {
        super.init(connectInfo, readOnly);
    }

    @Override
    public void restore(DsContext dsContext, Operation op, Vector descriptors)
        throws DataServicesException
    {
        // The level check skips building the concatenated message when debug logging is off.
        if (log.isDebugEnabled())
        {
            log.debug("LocalDataService.restore DataBean: " +
                                dsContext.getType() +
                                " NO-OP");
        }
    }

    @Override
    public void persist (DsContext dsContext, Operation op)
        throws DataServicesException
    {
        // As in restore, the operation is ignored and nothing is stored; only the context type is
        // logged.
        if (log.isDebugEnabled())
        {
            log.debug("LocalDataService.persist DataBean: " +
                                dsContext.getType() +
                                " NO-OP");
        }
    }
}
