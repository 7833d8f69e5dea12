package com.selnolia.api.authentication;

/**
 * SPI for getting the SPIAuthenticationLog.
 */
public interface SPIAuthenticationLogFactory {
	/**
	 * This returns the log implementation that authentication events are written to.
	 */
	public SPIAuthenticationLog findAuthenticationLog();
}
