package com.selnolia.api.authentication;

import java.io.Serializable;
import java.util.Iterator;

/**
 * This identifies the basic API for managing credential collection.  Often times
 * a caller wants to have more than one credential associated with a logical unit
 * of processing (request, session, etc).  This interface identifies the methods 
 * needed to store and retrieve these credentials.
 * <p>
 * Implementation is generally left to the implementor of this interface as
 * well as the issue of synchronization.
 */

public interface CredentialCollection extends Serializable {

	/**
	 * Adds the given credential.
	 * @parameter the credential to add
	 */
	public void add(Credential credential);

	/**
	 * Removes the credential with the given identifier.
	 * This method might be used by a application to implement a logout
	 * 
	 * @param An identifier corresponding to the desribed Credential.
	 * should it alter the order of iteration?
	 */
	public Credential remove(Credential credential);

	/**
	 * Returns the credential of the specified type.  If no credential
	 * was added with the specified type returns null.
	 * @param name name of the desired credential
	 */
	public Credential get(String name);

	/**
	 * Returns an iterator over the elements in this collection of credentials.  The
	 * order in which each call returns depends upon the internal algorithm 
	 * used for processing determination of best identity
	 */
	public Iterator getIterator();

	/**
	 * The by implementor defined algorithm for ranking credentials by authenticated
	 * artifact ("identity").
	 * @return the best Credential's best identity.
	 * @param aClass the artifact class desired.  This type is determined by
	 * the credentialer chain used to generate the credential.
	 */
	public Object getBestIdentity(Class aClass);

	/**
	 * Clears the collection.
	 */
	public void reset();

	/**
	 * @return the size of the set 
	 */
	public int getSize();

}
