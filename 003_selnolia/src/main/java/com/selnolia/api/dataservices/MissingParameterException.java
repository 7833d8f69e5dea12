package com.selnolia.api.dataservices;

/**
 * This class extends DataAccessException. It signals that a required parameter is missing.
 */

public class MissingParameterException extends DataAccessException {

    /**
     * Create new MissingParameterException with custom error message.
     * 
     * @param msg - message for exceptional conditions
     */
    public MissingParameterException(String msg) {
        // This is a subclass of DataAccessException, so handlers catching that type catch this
        // too.
        super(msg);
    }

}
