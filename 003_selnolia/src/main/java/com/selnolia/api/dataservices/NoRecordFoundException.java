package com.selnolia.api.dataservices;

/**
 * This class extends DataAccessException. It signals that no record was found.
 */
public class NoRecordFoundException extends DataAccessException {

    /**
     * NoRecordFoundException constructor with custom error message
     */
    public NoRecordFoundException(String msg) {
        // This is separate from NoDataFoundException, although both extend DataAccessException, so
        // catch each explicitly.
        super(msg);
    }

}
