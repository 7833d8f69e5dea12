package com.selnolia.api.dataservices;

/**
 * This class extends DataAccessException. It signals that no data was found.
 */
public class NoDataFoundException extends DataAccessException {

    /**
     * Create new NoDataFoundException Exception with provided message string.
     * 
     * @param msg - message for exceptional conditions
     */
    public NoDataFoundException(String msg) {
        // Callers that catch DataAccessException also receive this; catch it first to tell it
        // apart.
        super(msg);
    }

}
