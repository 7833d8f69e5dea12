package com.selnolia.api.authentication;

/**
 * Factory for accessing SPIIdentityMappers.
 */
public interface SPIIdentityMapperFactory {

	/**
	 * @param desiredClass - the class which is desired from the conversion of the SPIIdentity
	 */
	public SPIIdentityMapper getInstance(Class desiredClass);
}
