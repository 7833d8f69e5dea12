package com.selnolia.api.authentication;

/**
 * A mapper interface for remapping a SPIIdentity to another form.
 * 
 */
public interface SPIIdentityMapper {

	/**
	 * Maps the specified identity into the desired form.
	 * @return an Object mapped from the passed in SPIIdentity
	 */
	public Object getMappedObject(SPIIdentity identity);

}
