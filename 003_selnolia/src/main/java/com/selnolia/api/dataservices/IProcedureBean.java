/*
 * Adds to IBean a single execute call that takes a data context.
 */
package com.selnolia.api.dataservices;

public interface IProcedureBean extends IBean {
    public void execute(DataContext ctx) throws DataServicesException;
}
