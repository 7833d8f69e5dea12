package com.selnolia.api.authentication;

/**
 * Thrown when the authentication SPIs are missing or wrongly set up in the object map or
 * preferences. It is unchecked, so it can leave the credentialers and events.
 */
public class ConfigurationException extends AuthenticationRuntimeException {

	public ConfigurationException(Exception nested) {
		super(nested);
	}

	public ConfigurationException(String str) {
		super(str);
	}

	public ConfigurationException(String str, Exception nested) {
		super(str, nested);
	}
}
