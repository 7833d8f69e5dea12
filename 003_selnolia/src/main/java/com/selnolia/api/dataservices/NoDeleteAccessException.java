package com.selnolia.api.dataservices;

/**
 * This class extends DataAccessException. It signals that an object may not be deleted.
 */
public class NoDeleteAccessException extends DataAccessException {

    /**
     * NoDeleteAccessException constructor with custom error message
     */
    public NoDeleteAccessException(String message) {
        // Message only; the object that may not be deleted is not recorded.
        super(message);
    }

}
