package com.selnolia.api.dataservices;

/**
 * A transaction where multiple data bean operations can commit or rollback as a whole.
 */

public interface ITransaction {

    /**
     * Boolean mode flags: UPDATE_AND_COMMIT is true and COMMIT_ONLY is false, so either fits a
     * boolean parameter.
     */
    public static final boolean UPDATE_AND_COMMIT = true;
    public static final boolean COMMIT_ONLY = false;

    public void enlist(ITransactionSupport bean) throws DataServicesException;

    public void commit() throws DataServicesException;

    public void rollback() throws DataServicesException;
}
