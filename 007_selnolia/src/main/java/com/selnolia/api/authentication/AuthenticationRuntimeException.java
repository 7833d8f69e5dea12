package com.selnolia.api.authentication;

import com.selnolia.api.exception.SelnoliaRuntimeException;

/**
 * This class defines a generic unchecked exception.
 * Specific instances are created and thrown by API implementations.
 */
public class AuthenticationRuntimeException extends SelnoliaRuntimeException {
	/**
	 * This exception is unchecked, so it can leave methods that declare no exceptions, such as the
	 * Credentialer authenticate methods.
	 */
	public AuthenticationRuntimeException() {
	}

	/**
	 * The cause is kept, not only its message.
	 */
	public AuthenticationRuntimeException(Exception e) {
		// remember to pass the exception  instance to the super class
		super(e);
	}

	public AuthenticationRuntimeException(String str) {
		super(str);
	}

	public AuthenticationRuntimeException(String str, Exception nested) {
		super(str, nested);
	}
}
