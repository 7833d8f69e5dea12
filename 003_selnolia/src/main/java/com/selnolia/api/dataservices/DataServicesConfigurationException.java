/*
 * A DataServicesException subtype whose only constructor takes a message and a cause.
 */
package com.selnolia.api.dataservices;

public class DataServicesConfigurationException extends DataServicesException {
    public DataServicesConfigurationException(String msg, Exception ex) {
        super(msg, ex);
    }
}
