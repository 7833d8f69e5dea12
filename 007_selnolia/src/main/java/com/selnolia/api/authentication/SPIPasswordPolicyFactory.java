package com.selnolia.api.authentication;

/**
 * This interface defines the SPI for creating instances of the
 * SPI PolicyManager.
 */
public interface SPIPasswordPolicyFactory {
	/**
	 * AuthenticationInitHelper loads the policy file into the manager this returns.
	 */
	public SPIPolicyManager findPolicyManager();
}
