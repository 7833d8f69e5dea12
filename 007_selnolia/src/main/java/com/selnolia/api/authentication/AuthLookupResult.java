package com.selnolia.api.authentication;

/**
 * A code and its text from a lookup list, such as a secret question.
 */
public class AuthLookupResult {

	private final int m_code;
	private final String m_string;

	public AuthLookupResult(int code, String string) {
		m_code = code;
		m_string = string;
	}

	public int getCode() {
		return m_code;
	}

	public String getString() {
		return m_string;
	}
}
