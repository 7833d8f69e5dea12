package com.selnolia.api.dataservices;

/**
 * This class extends DataAccessException. It signals that an object may not be inserted.
 */
public class NoInsertAccessException extends DataAccessException {
    /**
     * Create a new NoInsertAccessException Exception with provided message string.
     * 
     * @param msg - message for exceptional conditions
     */
    public NoInsertAccessException(String msg) {
        // A catch for this type must come before one for DataAccessException, or compilation
        // fails.
        super(msg);
    }

}
