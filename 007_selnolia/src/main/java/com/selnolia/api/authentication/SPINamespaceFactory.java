package com.selnolia.api.authentication;

import java.util.Map;

/**
 * This interface defines an SPI (Software Provider Interface) for implementing
 * a factory for retrieval of namespace objects from template or policy
 * information.
 */
public interface SPINamespaceFactory {
	/**
	 * It builds or looks up a namespace from a map of describing properties.
	 */
	public SPIAuthenticationNamespace findNamespace(Map properties);

	/**
	 * Names the namespace in which the login is resolved; by default the namespace asked for.
	 */
	public default String getNamespaceInstance(String loginName, String nameSpace) {
		return nameSpace;
	}
}
