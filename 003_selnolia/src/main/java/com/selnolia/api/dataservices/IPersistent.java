/*
 * Declares the base contract of persisted objects: binding a data context, restoring by query,
 * persisting, reporting dirtiness, type and list status, and debug printing.
 */
package com.selnolia.api.dataservices;

import java.io.PrintStream;

public interface IPersistent {
    public void setDataContext(DataContext ctx);

    public boolean isDirty();

    public void debugPrint(DataContext ctx, String indent, PrintStream ps);

    public String getType();

    public void restore(DataContext ctx, IDsQuery query) throws DataServicesException;

    public void persist(DataContext ctx) throws DataServicesException;

    public boolean isListBean();
}
