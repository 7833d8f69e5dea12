package com.selnolia.api.dataservices;

/*
 *  Marks errors that occur during remote data accesses.
 */
public class DataAccessException extends DataServicesException {

    /**
     * Subclass of DataServicesException, so handlers for the parent also catch it.
     */
    public DataAccessException(String message) {
        super(message);
    }
}
