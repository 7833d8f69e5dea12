/*
 * A DataServicesException subtype built from a message alone, with no cause.
 */
package com.selnolia.api.dataservices;

public class ConcurrencyException extends DataServicesException {
	
	public ConcurrencyException(String message) {
		super(message);
	}

}
