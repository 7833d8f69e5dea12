package com.selnolia.api.authentication;

/**
 * A mapper interface for remapping a SPIIdentity to another form.
 * 
 */
public interface SPIIdentityMapper {

	/**
	 * Maps the specified identity into the desired form.
	 * An implementation overrides this method or mapIdentity(); each default calls the other.
	 * @return an Object mapped from the passed in SPIIdentity
	 */
	public default Object getMappedObject(SPIIdentity identity) {
		try {
			return mapIdentity(identity);
		} catch (AuthenticationException e) {
			throw new CredentialerException(e);
		}
	}

	/**
	 * The checked form of getMappedObject().
	 */
	public default Object mapIdentity(SPIIdentity identity) throws AuthenticationException {
		return getMappedObject(identity);
	}

}
