package com.selnolia.api.authentication;

/**
 * The outcome of SPIPolicyManager.loadPolicies(): a code (0 when the policies loaded) and a
 * message.
 */
public class PolicyLoadResult {

	private final int m_code;
	private final String m_message;

	public PolicyLoadResult(int code, String message) {
		m_code = code;
		m_message = message;
	}

	public int getCode() {
		return m_code;
	}

	public String getMessage() {
		return m_message;
	}
}
