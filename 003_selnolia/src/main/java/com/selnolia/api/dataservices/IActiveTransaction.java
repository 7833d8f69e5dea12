/*
 * Transaction that can also persist an IData bean within it.
 */
package com.selnolia.api.dataservices;

public interface IActiveTransaction extends ITransaction {
public void persist( IData data) throws DataServicesException;
}
