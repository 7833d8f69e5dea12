package com.selnolia.api.authentication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * A credential interface. A credential represents the authorization to access
 * secure or personalized information in the Selnolia runtime.
 * Credentials can be associated with a session (typically a http session) in which case 
 * general services can provide differential processing based on the credential's identity
 * verses not being logged in.
 */
public interface Credential extends Serializable {
	/**
	 * Returns true if notifications are present (which implies an error condition).
	 * hasNotifications() and isValid() are sometimes conflated
	 */
	public boolean hasNotifications();

	/**
	 * Returns the notifications if any exits.
	 * @return an ArrayList of Number/Message details.  Note the ArrayList is created before being 
	 * passed out since no notifications might not create the arrayList to start with.
	 */
	public ArrayList getNotifications();

	/**
	 * Returns a boolean value indicating whether credential is valid.
	 */
	public boolean isValid(Object requestor);

	/**
	 * This method explicitly invalidates the given set and destroys any 
	 * info that was saved to any associated IdentifiedObject.
	 */
	public void invalidate();

	/**
	 * The credential that gave rights to this credential.
	 * @return A credential that defines the trust relationship that verifies
	 * the logical validity of this credential.
	 */
	public Credential getAuthorityCredential();

	/**
	 * @return the Credentialer who created this credential.
	 * May be null if one does't want to inform it's source or an internal credentialer is used.
	 */
	public Credentialer getCredentialer();

	/**
	 * Gets the IdentifiedObject placed in the Credential of the given class.
	 * @return you should cast the returned object to the specific class.
	 * @param identifiedBy A class ref the ident class desired. 
	 */
	public Object getIdentifiedObject(Class identifiedBy);

	/**
	 * Gets the time of the last usage of the credential.
	 * @return the last time the credential was used.  Never returns null.
	 */
	public Date getCredentialTime();

	/**
	 * Gets a credential artifact placed in this Credential.
	 * @param key Associate name of the artifact desired.
	 */
	public Object getCredentialArtifact(String key);

	/**
	 * Gets the collection of all credential artifacts in the Credential.
	 */
	public Map getCredentialArtifacts();

	/**
	 * Places a credential artifact into this Credential.  Example: the namespace
	 * and userid.
	 * @precondition key != null
		 @param key Associate name of the artifact desired.
	 */
	public void putCredentialArtifact(String key, Object obj);

}
