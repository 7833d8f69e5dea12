package com.selnolia.api.dataservices;

/**
 * This class extends DataAccessException. It signals that an object could not be read.
 */
public class NoReadAccessException extends DataAccessException {

    /**
     * NoReadAccessException constructor with custom error message
     */
    public NoReadAccessException(String message) {
        // This constructor takes no cause, so an underlying exception is not chained.
        super(message);
    }

}
