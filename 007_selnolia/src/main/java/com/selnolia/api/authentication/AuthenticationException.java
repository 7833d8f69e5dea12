package com.selnolia.api.authentication;

import com.selnolia.api.exception.SelnoliaException;

/**
 * This class defines the checked exception of the authentication API.
 * Specific instances are created and thrown by API implementations.
 */
public class AuthenticationException extends SelnoliaException {

	public AuthenticationException(Exception e) {
		super(e);
	}

	public AuthenticationException(String str) {
		super(str);
	}

	public AuthenticationException(String str, Exception e) {
		super(str, e);
	}
}
