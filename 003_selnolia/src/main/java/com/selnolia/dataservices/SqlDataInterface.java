/*
 * Declares the SQL-specific operations a data interface offers beyond DataInterface: preparing an
 * Operation with properties, binding parameters by property and index, walking result rows with
 * nextRow and getColumn, restoring linked rows into a results element, and committing or rolling
 * back.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.Vector;

interface SqlDataInterface extends DataInterface
{

    public void restoreLink( DsContext ctx, DsElement results, Operation operation, Vector rows)
        throws DataServicesException;

    public void prepare( DsContext ctx, Vector properties, Operation operation, boolean isList)
        throws DataServicesException;

    public void setParameter( Operation operation, int property, int index, Object value )
        throws DataServicesException;

    public String getFunction( int index )
        throws DataServicesException;

    public void commit()
        throws DataServicesException;

    public Object getColumn( Operation operation, DataMap map )
        throws DataServicesException;

    public boolean nextRow( Operation operation )
        throws DataServicesException;

    public void rollback()
      throws DataServicesException;

}
