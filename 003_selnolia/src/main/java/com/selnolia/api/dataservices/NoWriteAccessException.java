package com.selnolia.api.dataservices;

/**
 * This class extends DataAccessException. It signals that an object may not be written.
 */
public class NoWriteAccessException extends DataAccessException {

    /**
     * NoWriteAccessException constructor with custom error message
     */
    public NoWriteAccessException(String message) {
        // Sibling of the insert and delete access exceptions; all share DataAccessException.
        super(message);
    }

}
