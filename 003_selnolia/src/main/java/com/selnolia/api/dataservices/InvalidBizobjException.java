package com.selnolia.api.dataservices;

/**
 * This class extends DataServicesException. It signals an invalid bizobj name.
 */
public class InvalidBizobjException extends DataServicesException {
    /**
     * constructor takes custom error message
     * 
     * @param msg - custom error description
     */
    public InvalidBizobjException(String msg) {
        // Carries only the message, so the offending bizobj name has to be put into it.
        super(msg);
    }
}
