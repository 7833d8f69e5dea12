/*
 * Redeclares IBean's restore, persist, delete, erase, query hint and SQL debug printing methods
 * with @Override, so compilation fails if IBean and its supertypes stop declaring any of these
 * signatures.
 */
package com.selnolia.api.dataservices;

import java.io.PrintStream;

public interface ITableBean extends IBean {
    @Override
    public void restore(DataContext ctx, IDsQuery query) throws DataServicesException;

    @Override
    public void persist(DataContext ctx) throws DataServicesException;

    @Override
    public void delete() throws DataServicesException;

    @Override
    public void setQueryHint(String hint);

    @Override
    public void erase() throws DataServicesException;

    @Override
    public void debugPrintSql(DataContext ctx, IDsQuery query, String dbConnection,
                              PrintStream out);

    @Override
    public void debugPrintPersistSql(DataContext ctx, PrintStream out, int depth);
}
