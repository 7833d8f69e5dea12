package com.selnolia.api.authentication;

/**
 * Names of the credential criteria that an authority passes to a credentialer.
 */
public interface SPIAuthority {
	/** @property key of the namespace (String) in the credential criteria */
	public static final String CRITERIA_NAMESPACE = AuthenticationConstants.PROP_NAMESPACE;
}
