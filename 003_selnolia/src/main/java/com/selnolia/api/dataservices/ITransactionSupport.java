/*
 * Exposes a participant's transaction bean and whether it is in a transaction.
 */
package com.selnolia.api.dataservices;

public interface ITransactionSupport {
    public IData getTransactionBean();

    public boolean inTransaction();
}
