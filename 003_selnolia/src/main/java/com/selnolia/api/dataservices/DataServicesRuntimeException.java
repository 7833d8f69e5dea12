/*
 * Unchecked counterpart for data services failures, wrapping a cause with or without a message.
 */
package com.selnolia.api.dataservices;

public class DataServicesRuntimeException extends java.lang.RuntimeException {
   
    public DataServicesRuntimeException( String message, Throwable cause) {
	super( message, cause);
    }

    public DataServicesRuntimeException( Exception ex) {
	super( ex);
    }
}
